// Stand-in for the client library's error of a refused server call.
package runtime

class RpcException(message: String) : Exception(message)
