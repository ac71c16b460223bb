package com.cynovex.hxtalk.speech
