package storage.cairn.android

import java.net.HttpURLConnection
import java.net.URL
import uniffi.cairn_mobile.HttpRequest

/**
 * Open a connection for this request with its method and headers, adding a
 * Range header when [range] is given.
 */
fun HttpRequest.open(range: String? = null): HttpURLConnection {
  val connection = URL(url).openConnection() as HttpURLConnection
  connection.requestMethod = method
  for (header in headers) {
    connection.setRequestProperty(header.name, header.value)
  }
  range?.let { connection.setRequestProperty("Range", it) }
  connection.connectTimeout = 15_000
  connection.readTimeout = 30_000
  return connection
}
