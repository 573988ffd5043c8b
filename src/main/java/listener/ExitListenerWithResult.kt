/*
 * Two callbacks without arguments, one per choice; which one runs tells the answer.
 */
package listener

/** The answer to the consent dialog: agreed, or left the app. */
interface ExitListenerWithResult {
    fun onAgree()

    fun onExit()
}
