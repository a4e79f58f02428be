/*
 * Base for the app's fragments: it inflates the layout named by layoutId, keeps the host
 * BaseActivity and a PreferenceStore from onCreate on, and forwards toasts, titles and activity
 * starts to that host. Each instance stays registered on the default EventBus from onCreate to
 * onDestroy, and postEvent sends on that same bus. The gateway manager and the database helper are
 * fetched lazily on first use.
 */
package com.branotro.ilightsinv2.base

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.Intent
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.application.MyApplication
import com.branotro.ilightsinv2.connection.GatewayManager
import com.branotro.ilightsinv2.data.DatabaseHelper
import com.branotro.ilightsinv2.util.PreferenceStore
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class BaseFragment : Fragment() {
    private val tag = javaClass.simpleName
    
    protected lateinit var activity: BaseActivity
    protected lateinit var prefHelper: PreferenceStore
    
    private val managerLazy: GatewayManager by lazy { GatewayManager.getInstance() }

    // 延迟初始化 databaseHelper
    private val databaseHelperLazy: DatabaseHelper by lazy {
        // Reads the lateinit activity, so a first access to mDatabaseHelper before onCreate
        // throws; later reads reuse the first result.
        activity.myApplication.databaseHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        // The cast throws ClassCastException when the host is not a BaseActivity.
        activity = getActivity() as BaseActivity
        prefHelper = PreferenceStore.getInstance(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(layoutId, container, false)
    }

    @get:LayoutRes
    abstract val layoutId: Int

    protected fun logInfo(content: String): Int = Log.i(tag, content)

    fun showToast(content: String) {
        activity.updateToastShort(content)
    }

    fun setTitleRes(resId: Int) {
        activity.showToastByResOnUi(resId)
    }

    fun getApp(): MyApplication {
        return activity.application as MyApplication
    }

    fun postEvent(event: Any) {
        EventBus.getDefault().post(event)
    }

    fun startActivityWithFlag(clazz: Class<*>, flag: Boolean) {
        activity.startActivityMaybeFinish(clazz, flag)
    }

    fun startActivity2(clazz: Class<*>) {
        startActivityWithFlag(clazz, false)
    }

    open fun startIntent(intent: Intent?) {
        activity.startActivity(intent)

        fragmentManager?.beginTransaction()?.apply {
            setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }?.commit()
    }

    protected val manager: GatewayManager
        get() = managerLazy

    override fun onDestroyView() {
        super.onDestroyView()
    }

    protected val mDatabaseHelper: DatabaseHelper
        get() = databaseHelperLazy

    @Subscribe
    fun onCommand(command: String) {
    }
}
