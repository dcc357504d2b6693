// Stand-in for Moxy (not served): injects presenters, attached while their view is started, whose
// view state replays what a view missed.
@file:Suppress("UNCHECKED_CAST")

package com.arellomobile.mvp

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.util.WeakHashMap

interface MvpView

abstract class MvpPresenter<V : MvpView> {

    private val commands = mutableListOf<(V) -> Unit>()
    private val received = WeakHashMap<V, Int>()
    private var view: V? = null
    private var attached = false

    val viewState = Proxy.newProxyInstance(
        javaClass.classLoader,
        arrayOf((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>)
    ) { _, method, args ->
        val command: (V) -> Unit = { method.invoke(it, *(args ?: emptyArray())) }
        commands += command
        view?.let(command)
    } as V

    open fun onFirstViewAttach() {}

    open fun onDestroy() {}

    fun attachView(view: V) {
        commands.drop(received[view] ?: 0).forEach { it(view) }
        this.view = view
        if (!attached) {
            attached = true
            onFirstViewAttach()
        }
    }

    fun detachView() {
        view?.let { received[it] = commands.size }
        view = null
    }
}

fun <T> injectPresenters(view: T) where T : MvpView, T : LifecycleOwner {
    val presenters = view.javaClass.declaredFields.filter { it.isAnnotationPresent(InjectPresenter::class.java) }.map { field ->
        val provider = view.javaClass.declaredMethods.firstOrNull {
            it.isAnnotationPresent(ProvidePresenter::class.java) && field.type.isAssignableFrom(it.returnType)
        }
        val presenter = provider?.invoke(view) ?: field.type.getDeclaredConstructor().newInstance()
        field.isAccessible = true
        field.set(view, presenter)
        presenter as MvpPresenter<MvpView>
    }
    view.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> presenters.forEach { it.attachView(view) }
            Lifecycle.Event.ON_STOP -> presenters.forEach { it.detachView() }
            // Destroys presenters whenever the owner is destroyed, recreation included; Moxy keeps
            // presenters across configuration changes.
            Lifecycle.Event.ON_DESTROY -> presenters.forEach { it.onDestroy() }
            else -> {}
        }
    })
}

abstract class MvpActivity : FragmentActivity(), MvpView {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectPresenters(this)
    }
}

abstract class MvpFragment : Fragment(), MvpView {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectPresenters(this)
    }
}
