// Stand-in for the pay SDK maker's install identifier module: the client the pay SDK holds (it calls no members).
package ru.rustore.sdk.install.identifier

import android.content.Context

class InstallIdentifierClient(val context: Context)
