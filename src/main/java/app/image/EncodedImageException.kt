/*
 * A runtime exception that carries the related EncodedImage with its message.
 */
package app.image

import app.imagedata.EncodedImage

class EncodedImageException(message: String?, val encodedImage: EncodedImage) : RuntimeException(message)
