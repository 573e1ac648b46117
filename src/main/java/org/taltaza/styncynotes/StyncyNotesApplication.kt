/*
 * Builds the shared container at startup; since it is lateinit, reading it before onCreate throws.
 */
package org.taltaza.styncynotes

import android.app.Application

class StyncyNotesApplication: Application() {
    lateinit var container: AppContainer
    override fun onCreate() {
        super.onCreate()
        container = StyncyNotesAppContainer(applicationContext)
    }
}
