package network

import com.briteto.p4bu.core.ApiUrls

/** Full URLs of the server's API paths: the API base that ApiUrls picks, then the path. */
object ApiConfig {

    @JvmStatic
    fun buildUrl(path: String): String = ApiUrls.INSTANCE.apiUrl + path
}
