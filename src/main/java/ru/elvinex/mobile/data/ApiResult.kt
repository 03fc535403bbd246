/*
 * Represents a call outcome: Ok wraps data, and Err carries a code, a message and an HTTP status
 * that defaults to 0; as ApiResult<Nothing>, Err fits any T.
 */
package ru.elvinex.mobile.data

sealed class ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>()
    data class Err(val code: String, val message: String, val httpStatus: Int = 0) : ApiResult<Nothing>()
}
