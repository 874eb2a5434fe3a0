package com.garvetro.app

import com.garvetro.stubs.PhotoShareServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ApiTest {
    private val server = PhotoShareServer()
    private val api = Api(server.url)

    @After
    fun stop() = server.close()

    private fun code(block: () -> Unit) = assertThrows(ApiException::class.java, block).code

    @Test
    fun errorsCarryTheServersCodeElseRequestFailed() {
        assertEquals("name_required", code { api.register("phone-0000000000001", " ") })
        assertEquals("not_found", code { api.resume("unknown-device-000001") })
        assertEquals("unauthorized", code { api.searchUsers("no-token", "Ada") })
        assertEquals("request_failed", code { Api(server.url + "/nowhere").resume("phone-0000000000001") })
    }

    @Test
    fun activityOfAnUnknownShareIsNullAndOtherErrorsThrow() {
        val token = api.register("phone-0000000000001", "Ada").token
        assertNull(api.activity(token, "no-such-share"))
        assertEquals("unauthorized", code { api.activity("no-token", "no-such-share") })
    }

    @Test
    fun apiMessageMapsCodesToUserText() {
        assertEquals("这份分享已经撤销。", apiMessage(ApiException("revoked")))
        assertEquals("请求没有完成。", apiMessage(ApiException("request_failed")))
        assertEquals("没有完成，可以再试一次。", apiMessage(IllegalStateException("boom")))
    }
}
