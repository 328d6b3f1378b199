/*
 * Converts FarmerDto to and from a JSON object field by field, with one nullable-string adapter
 * shared by all seven properties. Reading stores each matched key in a local variable, skips
 * unknown keys, and builds the object only after the closing brace. Writing emits the properties
 * in the same order as the options list.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class FarmerDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FarmerDto>() {
  /**
   * The position of each name here is the number that selectName returns below, so this order must
   * match the when branches; for example, "union_name" is at position 3.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "phone", "village",
      "union_name", "upazilla", "district", "region")

  /**
   * The "name" argument only labels the adapter, because this one instance reads every string
   * field, and a JSON null yields null rather than an error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("FarmerDto").append(')') }

  public override fun fromJson(reader: JsonReader): FarmerDto {
    var name: String? = null
    var phone: String? = null
    var village: String? = null
    var union_name: String? = null
    var upazilla: String? = null
    var district: String? = null
    var region: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = nullableStringAdapter.fromJson(reader)
        1 -> phone = nullableStringAdapter.fromJson(reader)
        2 -> village = nullableStringAdapter.fromJson(reader)
        3 -> union_name = nullableStringAdapter.fromJson(reader)
        4 -> upazilla = nullableStringAdapter.fromJson(reader)
        5 -> district = nullableStringAdapter.fromJson(reader)
        6 -> region = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, including any nested object or array, so the loop
          // resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that is missing leaves its field null, and a repeated key keeps the last value read,
    // so no field is required.
    return FarmerDto(
      name = name,
      phone = phone,
      village = village,
      union_name = union_name,
      upazilla = upazilla,
      district = district,
      region = region,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: FarmerDto?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("phone")
    nullableStringAdapter.toJson(writer, value_.phone)
    writer.name("village")
    nullableStringAdapter.toJson(writer, value_.village)
    writer.name("union_name")
    nullableStringAdapter.toJson(writer, value_.union_name)
    writer.name("upazilla")
    nullableStringAdapter.toJson(writer, value_.upazilla)
    writer.name("district")
    nullableStringAdapter.toJson(writer, value_.district)
    writer.name("region")
    nullableStringAdapter.toJson(writer, value_.region)
    writer.endObject()
  }
}
