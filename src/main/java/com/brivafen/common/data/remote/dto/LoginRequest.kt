/*
 * A username and password pair carried together as one request object.
 */
package com.brivafen.common.data.remote.dto

data class LoginRequest(
    val username: String,
    val password: String,
)
