// Stand-in for the label printer SDK (com.gengcon.www.jcprintersdk): print job callbacks.
package com.gengcon.www.jcprintersdk.callback

interface PrintCallback {
    fun onProgress(page: Int, quantity: Int, errorMap: HashMap<String, Any>)
    fun onError(error: Int)
    fun onError(error: Int, value: Int)
    fun onCancelJob(state: Boolean)
    fun onBufferFree(page: Int, bufferSize: Int)
}
