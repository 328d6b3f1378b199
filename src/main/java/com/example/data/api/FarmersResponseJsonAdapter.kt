/*
 * Converts FarmersResponse to and from JSON, handing the farmers array to a List<FarmerDto>
 * adapter obtained from Moshi, which reads each element as a FarmerDto. The error and code fields
 * share one nullable-string adapter. Unknown keys are skipped, and absent keys leave their fields
 * null.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

public class FarmersResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FarmersResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("farmers", "error", "code")

  /**
   * Building the adapter from a parameterized type keeps the element type despite erasure; a JSON
   * null array gives null, and an empty array gives an empty list.
   */
  private val nullableListOfFarmerDtoAdapter: JsonAdapter<List<FarmerDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, FarmerDto::class.java),
      emptySet(), "farmers")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("FarmersResponse").append(')') }

  public override fun fromJson(reader: JsonReader): FarmersResponse {
    var farmers: List<FarmerDto>? = null
    var error: String? = null
    var code: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> farmers = nullableListOfFarmerDtoAdapter.fromJson(reader)
        1 -> error = nullableStringAdapter.fromJson(reader)
        2 -> code = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The fields are not checked against each other, so a response may have farmers and error both
    // set or both null.
    return FarmersResponse(
      farmers = farmers,
      error = error,
      code = code,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: FarmersResponse?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("farmers")
    nullableListOfFarmerDtoAdapter.toJson(writer, value_.farmers)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("code")
    nullableStringAdapter.toJson(writer, value_.code)
    writer.endObject()
  }
}
