package api

/** An API failure: [code] is the reply's business code (or the HTTP status), [httpStatus] the HTTP one. */
class ApiException(val code: Int, val httpStatus: Int, message: String) : Exception(message)
