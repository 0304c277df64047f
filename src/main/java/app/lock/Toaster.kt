package app.lock

/**
 * Shows a message in the lock overlay's toast (ToastModule, through "PvToaster").
 */
class Toaster {
    companion object {
        fun show(message: String) = ToastModule.companion.setMessage(message)

        fun show(messageResourceId: Int) = ToastModule.companion.setMessageResource(messageResourceId)
    }
}
