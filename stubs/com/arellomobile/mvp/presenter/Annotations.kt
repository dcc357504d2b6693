// Stand-in for Moxy's presenter annotations (com.arellomobile.mvp is not served).
package com.arellomobile.mvp.presenter

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class InjectPresenter

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ProvidePresenter
