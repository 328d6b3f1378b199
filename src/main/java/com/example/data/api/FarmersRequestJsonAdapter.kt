/*
 * Reads and writes FarmersRequest, using a bit mask to track whether the JSON supplied action so
 * that the Kotlin default can apply when it did not. When the key is present, the primary
 * constructor is called directly. Otherwise a synthetic constructor is looked up by reflection
 * once, cached, and passed the mask so that it fills in the default.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FarmersRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FarmersRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("action")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "action")

  @Volatile
  private var constructorRef: Constructor<FarmersRequest>? = null

  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("FarmersRequest").append(')') }

  public override fun fromJson(reader: JsonReader): FarmersRequest {
    var action: String? = null
    // When all bits are set, every parameter is still missing, and clearing bit 0 marks action as
    // read: after reading action, -1 becomes -2, which equals 1.inv().
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // action was declared non-null but the deserialized value is null.
          action = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("action", "action", reader)
          mask0 = mask0 and 1.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return if (mask0 == 1.inv()) {
      FarmersRequest(
        action = action!!
      )
    } else {
      val localConstructor: Constructor<FarmersRequest> = this.constructorRef ?:
          FarmersRequest::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Because the mask is still -1, the synthetic constructor substitutes the default for
      // action, and the null fills its marker parameter.
      localConstructor.newInstance(
        action,
        mask0,
        null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: FarmersRequest?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("action")
    stringAdapter.toJson(writer, value_.action)
    writer.endObject()
  }
}
