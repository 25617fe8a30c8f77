/*
 * Contract that each scanner or printer integration fulfils so the registry can list, check and
 * test it by its id.
 */
package store.transferit.core.data.sdk

import android.content.Context

interface SdkIntegration {
    val id: String
    val name: String
    val packageName: String
    val libraryName: String
    
    fun isAvailable(context: Context): Boolean
    fun isConnected(context: Context): Boolean
    fun getStatusDescription(context: Context): String
    fun testSdk(context: Context): Boolean
}
