package app.ads

/**
 * A price floor of a layered ad unit: (eCPM, ad unit id), as BaseAdLoader picks among them.
 */
typealias PriceFloor = Pair<Double, String>
