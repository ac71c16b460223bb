/*
 * Status values carried by NamePublication, from saving to saved or local only.
 */
package com.cynovex.hxtalk.account

enum class NamePublicationStatus { SAVING, SAVED, LOCAL_ONLY }
