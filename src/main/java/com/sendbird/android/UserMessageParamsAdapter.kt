/*
 * Converts a UserMessageParams object into a Gson JsonObject. addCommonFields writes the shared
 * message fields, and then the text message fields are added. Each value is serialized through the
 * Gson context, so nested types use the adapters registered there.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonSerializationContext
import com.sendbird.android.shadow.com.google.gson.JsonSerializer
import java.lang.reflect.Type
import utils.JsonUtils

class UserMessageParamsAdapter : JsonSerializer<UserMessageParams> {
    override fun serialize(
        userMessageParams: UserMessageParams,
        type: Type,
        jsonSerializationContext: JsonSerializationContext
    ): JsonElement {
        val obj = JsonObject()
        // The common fields go in first, and the user-message keys are written after them.
        addCommonFields(obj, jsonSerializationContext, userMessageParams)

        // Gson's context.serialize returns JsonNull for a null message.
        JsonUtils.put(obj, "message", jsonSerializationContext.serialize(userMessageParams.message))
        JsonUtils.put(
            obj,
            "translationTargetLanguages",
            jsonSerializationContext.serialize(userMessageParams.translationTargetLanguages)
        )
        JsonUtils.put(
            obj,
            "mentionedMessageTemplate",
            jsonSerializationContext.serialize(userMessageParams.mentionedMessageTemplate)
        )

        return obj
    }
}
