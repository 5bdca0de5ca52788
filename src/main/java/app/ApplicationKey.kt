package app

import android.app.Application
import androidx.lifecycle.viewmodel.CreationExtras

/** The key under which view model creation extras carry the application. */
object ApplicationKey : CreationExtras.Key<Application>
