/*
 * Lists the delivery states of a sent message, each with a Croatian label shown to the user.
 */
package com.cynovex.hxtalk.conversations

enum class SendState(val label: String) {
    QUEUED("Čeka vezu — nije potvrđena dostava"),
    ACCEPTED("Server je prihvatio — dostava još nije potvrđena"),
    /**
     * Confirms only that the recipients' apps received the message, never that it was read.
     */
    DELIVERED("Primljeno u aplikacijama primatelja — nije potvrda čitanja"),
    FAILED("Nije dostavljeno"),
    EXPIRED("Istekla dostava"),
    LOST("Sadržaj izgubljen nakon prekida servera"),
    CLOSED("Razgovor je završen — tekst je uklonjen iz memorije"),
}
