/*
 * Converts a FileMessageParams object into a Gson JsonObject. addCommonFields fills in the shared
 * message fields first, and then this adapter adds the file-specific ones. The file source is
 * serialized by FileMessageParams.FileUrlOrFileAdapter, and every other field goes through the
 * serialization context.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonSerializationContext
import com.sendbird.android.shadow.com.google.gson.JsonSerializer
import java.lang.reflect.Type
import utils.JsonUtils

class FileMessageParamsAdapter : JsonSerializer<FileMessageParams> {
    override fun serialize(
        fileMessageParams: FileMessageParams,
        type: Type,
        jsonSerializationContext: JsonSerializationContext
    ): JsonElement {
        val obj = JsonObject()
        addCommonFields(obj, jsonSerializationContext, fileMessageParams)

        // fileUrlOrFile is handed to its own adapter with Any as the type, not serialized through
        // the context.
        JsonUtils.put(
            obj,
            "fileUrlOrFile",
            FileMessageParams.FileUrlOrFileAdapter().serialize(
                fileMessageParams.fileUrlOrFile, Any::class.java, jsonSerializationContext
            )
        )
        // Gson's context.serialize turns a null field into JsonNull, so each key gets a value even
        // when the field is unset.
        JsonUtils.put(obj, "fileName", jsonSerializationContext.serialize(fileMessageParams.fileName))
        JsonUtils.put(obj, "mimeType", jsonSerializationContext.serialize(fileMessageParams.mimeType))
        JsonUtils.put(obj, "fileSize", jsonSerializationContext.serialize(fileMessageParams.fileSize))
        // The thumbnail size list is serialized by the context as a whole.
        JsonUtils.put(obj, "thumbnailSizes", jsonSerializationContext.serialize(fileMessageParams.thumbnailSizes))

        return obj
    }
}
