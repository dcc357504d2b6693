/*
 * Base MVP fragment; its router comes from the host activity, which must implement RouterProvider,
 * and reading it throws while detached.
 */
package io.tempmail.mvp.base.mvp

import com.arellomobile.mvp.MvpFragment
import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.MvpView
import io.tempmail.utils.navigation.RouterProvider

abstract class BaseMvpFragment<V : MvpView, P : MvpPresenter<V>> : MvpFragment() {

    abstract val presenter: P

    val router get() = (requireActivity() as RouterProvider).getRouter()
}
