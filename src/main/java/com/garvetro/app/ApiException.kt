/*
 * An exception carrying a string code, which also becomes its message.
 */
package com.garvetro.app

class ApiException(val code: String) : Exception(code)
