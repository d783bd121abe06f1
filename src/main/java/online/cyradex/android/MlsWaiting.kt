/*
 * An IOException subtype that carries only a caller-supplied message.
 */
package online.cyradex.android

import java.io.IOException

class MlsWaiting(message: String) : IOException(message)
