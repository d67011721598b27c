/*
 * Tests the RabbitPickling conversions on their own: typed round trips through an Encoder and
 * Decoder, null-field dropping by the JSON marshaller, charset handling on unmarshall, and the
 * exceptions raised for bad input.
 */
package draletra.events

import java.nio.charset.{StandardCharsets, UnsupportedCharsetException}

import io.circe.{DecodingFailure, Json, ParsingFailure}
import org.junit.Assert._
import org.junit.Test

class RabbitPicklingTest extends RabbitPickling {
  /**
   * Contains é, whose bytes differ between ISO-8859-1 and UTF-8, so reading with the wrong charset
   * would not give the expected string.
   */
  private val latin = """{"text":"café"}"""

  @Test def typedValueRoundTrips(): Unit = {
    val greeting = Greeting("hi", Some("note"))
    val bytes = marshallerFromEncoder[Greeting].marshall(greeting)
    assertEquals(greeting, unmarshallerFromDecoder[Greeting].unmarshall(bytes, None, Some("UTF-8")))
  }

  @Test def jsonMarshallerDropsNullFields(): Unit = {
    val json = Json.obj("a" -> Json.fromInt(1), "b" -> Json.Null)
    assertEquals("""{"a":1}""", new String(circeJsonMarshaller.marshall(json), StandardCharsets.UTF_8))
  }

  @Test def unmarshallReadsTheDeclaredEncodingAndUtf8WhenNoneIsGiven(): Unit = {
    val expected = Json.obj("text" -> Json.fromString("café"))
    assertEquals(expected, circeJsonMarshaller.unmarshall(latin.getBytes(StandardCharsets.ISO_8859_1), None, Some("ISO-8859-1")))
    assertEquals(expected, circeJsonMarshaller.unmarshall(latin.getBytes(StandardCharsets.UTF_8), None, None))
  }

  @Test def unmarshallThrowsOnInvalidJsonAnUnknownCharsetAndATypedDecodingFailure(): Unit = {
    // Each failure is thrown by unmarshall rather than returned, and a parse error, an unknown
    // charset name and a missing decoded field each raise their own type.
    assertThrows(classOf[ParsingFailure], () => circeJsonMarshaller.unmarshall("not json".getBytes, None, None))
    assertThrows(classOf[UnsupportedCharsetException],
                 () => circeJsonMarshaller.unmarshall(latin.getBytes, None, Some("no-such-charset")))
    assertThrows(classOf[DecodingFailure],
                 () => unmarshallerFromDecoder[Greeting].unmarshall("""{"other":1}""".getBytes, None, None))
  }
}
