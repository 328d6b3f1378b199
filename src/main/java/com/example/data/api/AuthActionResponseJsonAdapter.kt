/*
 * Converts AuthActionResponse to and from JSON with Moshi. fromJson collects the twelve known keys
 * into local variables through three nullable adapters, one each for strings, integers and
 * booleans. It skips unknown keys and calls the primary constructor once the object ends. No
 * property is required and none has a default, so an absent key and a JSON null both produce null,
 * and no mask or reflection is needed. toJson writes the twelve properties in a fixed order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AuthActionResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AuthActionResponse>() {
    /**
     * Each position here is the selectName result that a when branch handles, so reordering the
     * names means renumbering the branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status",
        "message",
        "error",
        "code",
        "user_id",
        "name",
        "mobile",
        "has_subscription",
        "expire_at",
        "plan",
        "token",
        "renew_url")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "status")

    /**
     * The boxed Integer class lets the adapter return null for a JSON null instead of failing on a
     * primitive.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "user_id")

    /**
     * The boxed Boolean class is used for the same reason, so has_subscription can stay null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "has_subscription")

    /**
     * Capacity 40 is the exact length of "GeneratedJsonAdapter(AuthActionResponse)": 21 + 18 + 1
     * characters.
     */
    public override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("AuthActionResponse").append(')')
    }

    public override fun fromJson(reader: JsonReader): AuthActionResponse {
        var status: String? = null
        var message: String? = null
        var error: String? = null
        var code: String? = null
        var user_id: Int? = null
        var name: String? = null
        var mobile: String? = null
        var has_subscription: Boolean? = null
        var expire_at: String? = null
        var plan: String? = null
        var token: String? = null
        var renew_url: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is read again, and its later value overwrites the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, including a nested object or array, so
                    // extra server fields do not stop parsing.
                    reader.skipValue()
                }
                0 -> status = nullableStringAdapter.fromJson(reader)
                1 -> {
                    message = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    error = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    code = nullableStringAdapter.fromJson(reader)
                }
                4 -> {
                    user_id = nullableIntAdapter.fromJson(reader)
                }
                5 -> {
                    name = nullableStringAdapter.fromJson(reader)
                }
                6 -> {
                    mobile = nullableStringAdapter.fromJson(reader)
                }
                7 -> {
                    has_subscription = nullableBooleanAdapter.fromJson(reader)
                }
                8 -> {
                    expire_at = nullableStringAdapter.fromJson(reader)
                }
                9 -> {
                    plan = nullableStringAdapter.fromJson(reader)
                }
                10 -> {
                    token = nullableStringAdapter.fromJson(reader)
                }
                11 -> {
                    renew_url = nullableStringAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        // No field is checked here: an empty object, or a reply with only error set, yields an
        // instance whose other fields are null, so callers must test the fields they rely on.
        return AuthActionResponse(
            status = status,
            message = message,
            error = error,
            code = code,
            user_id = user_id,
            name = name,
            mobile = mobile,
            has_subscription = has_subscription,
            expire_at = expire_at,
            plan = plan,
            token = token,
            renew_url = renew_url,
        )
    }

    public override fun toJson(writer: JsonWriter, value_: AuthActionResponse?) {
        // A top-level null is refused; a nullable value has to be written through a nullSafe()
        // wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Null properties are passed to the writer; whether their keys are emitted depends on the
        // writer's serializeNulls setting.
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)
        writer.name("user_id")
        nullableIntAdapter.toJson(writer, value_.user_id)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("mobile")
        nullableStringAdapter.toJson(writer, value_.mobile)
        writer.name("has_subscription")
        nullableBooleanAdapter.toJson(writer, value_.has_subscription)
        writer.name("expire_at")
        nullableStringAdapter.toJson(writer, value_.expire_at)
        writer.name("plan")
        nullableStringAdapter.toJson(writer, value_.plan)
        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("renew_url")
        nullableStringAdapter.toJson(writer, value_.renew_url)
        writer.endObject()
    }
}
