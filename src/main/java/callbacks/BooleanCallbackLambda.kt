/*
 * A single-method callback that receives one Boolean value.
 */
package callbacks

fun interface BooleanCallbackLambda {
    fun invoke(value: Boolean)
}
