/*
 * Converts between circe JSON and the byte payloads used by op-rabbit. Any type with an Encoder or
 * Decoder gets a marshaller or unmarshaller that goes through the one shared Json marshaller. That
 * marshaller writes compact UTF-8 JSON and reads bytes in the charset the message declares. Parse
 * and decode errors are thrown, not returned.
 */
package draletra.events

import java.nio.charset.Charset

import com.spingo.op_rabbit.{RabbitMarshaller, RabbitUnmarshaller}
import io.circe.parser._
import io.circe.{Decoder, Encoder, Json, Printer}

trait RabbitPickling {

  implicit def marshallerFromEncoder[A](implicit encoder: Encoder[A]): RabbitMarshaller[A] = new RabbitMarshaller[A] {
    override val contentType: String = "application/json"
    override val contentEncoding: Some[String] = Some("UTF-8")

    override def marshall(value: A): Array[Byte] =
      circeJsonMarshaller.marshall(encoder(value))
  }

  implicit def unmarshallerFromDecoder[A](implicit decoder: Decoder[A]): RabbitUnmarshaller[A] = {
    new RabbitUnmarshaller[A] {
      // The content type and encoding are passed on unchanged. A Json value that does not fit A
      // throws the circe DecodingFailure.
      override def unmarshall(value: Array[Byte], contentType: Option[String], contentEncoding: Option[String]): A = {
        circeJsonMarshaller
          .unmarshall(value, contentType, contentEncoding)
          .as[A]
          .fold[A](e => throw e, identity)
      }
    }
  }

  implicit lazy val circeJsonMarshaller: RabbitMarshaller[Json] with RabbitUnmarshaller[Json] =
    new RabbitMarshaller[Json] with RabbitUnmarshaller[Json] {

      private val encoding = "UTF-8"
      private val utf8 = Charset.forName(encoding)

      val contentType = "application/json"
      override val contentEncoding = Some(encoding)

      override def marshall(value: Json): Array[Byte] = {
        // Null-valued fields are dropped, so {"a":1,"b":null} is written as {"a":1} with no
        // spaces.
        Printer.noSpaces.copy(dropNullValues = true).print(value).getBytes(utf8)
      }

      override def unmarshall(value: Array[Byte], contentType: Option[String], contentEncoding: Option[String]): Json = {
        // A missing encoding or "UTF-8" reuses the cached charset. Any other name is looked up,
        // and an unknown name throws.
        val charset = contentEncoding match {
          case None                     => utf8
          case Some(x) if x == encoding => utf8
          case Some(otherwise)          => Charset.forName(otherwise)
        }

        // Text that is not valid JSON throws the ParsingFailure.
        parse(new String(value, charset)).fold(e => throw e, identity)
      }
    }
}
