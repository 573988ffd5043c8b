/*
 * Keeps the two SDK facades in private lateinit variables that only the injector functions set.
 * Reading sdkX or ads before injection throws UninitializedPropertyAccessException.
 */
package com.ixtafen.sdkx

/**
 * Marks the wiring that only the SDK's own start-up (SdkXInitializer) may call.
 */
@RequiresOptIn(message = "Internal to the SDK's start-up.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class InternalApi

private lateinit var sdkXComponent: SdkXComponent
private lateinit var adsComponent: AdsComponent

/** The SDK facade; set by SdkXInitializer at app start. */
val sdkX: SdkXComponent get() = sdkXComponent

/** The ads facade; set by SdkXInitializer at app start. */
val ads: AdsComponent get() = adsComponent

/**
 * RequiresOptIn defaults to error level, so a caller must opt in to InternalApi explicitly to call
 * this.
 */
@InternalApi
fun injectSdkXComponent(component: SdkXComponent) {
    sdkXComponent = component
}

@InternalApi
fun injectAdsComponent(component: AdsComponent) {
    adsComponent = component
}
