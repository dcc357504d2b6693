// Stand-in for Moxy's presenter annotations (com.arellomobile.mvp is not served).
package com.arellomobile.mvp.presenter

@Target(AnnotationTarget.FIELD)
annotation class InjectPresenter

annotation class ProvidePresenter
