/*
 * Keeps the process-wide context and settings in companion fields that onCreate sets, so other
 * code may read them only once the application has been created. It also starts the download
 * manager and runs its downloader migration on an IO thread, passing any error to the download
 * manager's handler.
 */
package tv.vhx

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.util.download.manager.DLManager

open class VHXApplication : Application() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
            private set

        lateinit var preferences: Preferences
            private set

        fun getString(@StringRes resId: Int): String = context.getString(resId)

        /**
         * Posted to the main thread, so this can be called from any thread.
         */
        fun showToast(@StringRes resId: Int) {
            AndroidSchedulers.mainThread().scheduleDirect {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        preferences = Preferences(this)
        DLManager.onCreate()
        Completable.fromAction { DLManager.newDownloaderMigration() }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { DLManager.handleExceptions(it) })
    }

    override fun onTerminate() {
        DLManager.onTerminate()
        super.onTerminate()
    }
}
