/*
 * Converts AuthActionRequest to and from JSON with Moshi. fromJson matches each key against a
 * fixed name table and reads values through String adapters. It records in a bit mask which
 * optional keys appeared, then builds the object either through the primary constructor or through
 * Kotlin's defaults constructor, found by reflection and cached. toJson writes all seven
 * properties in a fixed order. The name table, the when branches, the mask bits and the
 * constructor arguments all rely on the same property order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class AuthActionRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AuthActionRequest>() {
    /**
     * selectName returns a name's position in this table, so the numbered when branches in
     * fromJson depend on this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("action", "name", "mobile", "otp",
        "purpose", "device_mac", "device_name")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "action")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")

    /**
     * Defaults constructor, looked up on the first fromJson call that needs it and reused
     * afterwards; volatile so a value stored by one thread is visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<AuthActionRequest>? = null

    /**
     * Capacity 39 is the exact length of "GeneratedJsonAdapter(AuthActionRequest)": 21 + 17 + 1
     * characters.
     */
    public override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("AuthActionRequest").append(')')
    }

    public override fun fromJson(reader: JsonReader): AuthActionRequest {
        var action: String? = null
        var name: String? = null
        var mobile: String? = null
        var otp: String? = null
        var purpose: String? = null
        var device_mac: String? = null
        var device_name: String? = null
        // Bits stay set for optional properties that were absent from the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is read again, and the later value replaces the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    action = stringAdapter.fromJson(reader)
                    // A present but null action is rejected here; a missing action is caught later
                    // by missingProperty.
                    if (action == null) {
                        throw Util.unexpectedNull("action", "action", reader)
                    }
                }
                1 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    // Bit 1 is cleared even when the JSON value is null, so an explicit null
                    // counts as supplied and is not replaced by the default.
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    mobile = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    otp = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    purpose = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    device_mac = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    device_name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
            }
        }
        reader.endObject()
        // Clearing bits 1 to 6 from -1 leaves -1 - 126 = -127. Bit 0 (action) is never cleared, so
        // this value means every optional key was present.
        if (mask0 == -127) {
            // All optional properties were present
            return AuthActionRequest(
                action = action ?: throw Util.missingProperty("action", "action", reader),
                name = name,
                mobile = mobile,
                otp = otp,
                purpose = purpose,
                device_mac = device_mac,
                device_name = device_name,
            )
        } else {
            // Let the synthetic defaults constructor fill in absent properties
            val localConstructor: Constructor<AuthActionRequest> = this.constructorRef
                ?: AuthActionRequest::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // A set bit k in the mask tells the defaults constructor to use parameter k's declared
            // default. For example, JSON with only action and otp gives -1 with bit 3 cleared,
            // which is -9. The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                action ?: throw Util.missingProperty("action", "action", reader),
                name,
                mobile,
                otp,
                purpose,
                device_mac,
                device_name,
                mask0,
                null,
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: AuthActionRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("action")
        stringAdapter.toJson(writer, value_.action)
        writer.name("name")
        // Null optional values are still handed to the writer; whether their keys appear depends
        // on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("mobile")
        nullableStringAdapter.toJson(writer, value_.mobile)
        writer.name("otp")
        nullableStringAdapter.toJson(writer, value_.otp)
        writer.name("purpose")
        nullableStringAdapter.toJson(writer, value_.purpose)
        writer.name("device_mac")
        nullableStringAdapter.toJson(writer, value_.device_mac)
        writer.name("device_name")
        nullableStringAdapter.toJson(writer, value_.device_name)
        writer.endObject()
    }
}
