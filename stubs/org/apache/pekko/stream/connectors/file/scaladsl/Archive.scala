// Stand-in for pekko-connectors-file's scaladsl.Archive (org.apache.pekko.stream.connectors.file.scaladsl), not served by the Maven repository.
package org.apache.pekko.stream.connectors.file.scaladsl

import java.io.ByteArrayOutputStream
import java.util.zip.{ZipEntry, ZipOutputStream}

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.connectors.file.ArchiveMetadata
import org.apache.pekko.stream.scaladsl.{Flow, Source}
import org.apache.pekko.util.ByteString

object Archive {

  /** Zips the incoming (entry, bytes) pairs, in order, into one zip stream over java.util.zip. */
  def zip(): Flow[(ArchiveMetadata, Source[ByteString, Any]), ByteString, NotUsed] =
    Flow.fromMaterializer { (_, _) =>
      // One zip writer per materialization; its output is drained after every write. concatLazy keeps
      // each write until the part before it has completed.
      val buffer = new DrainableOutputStream
      val zipOut = new ZipOutputStream(buffer)
      def emit(write: => Unit): ByteString = { write; buffer.drain() }

      Flow[(ArchiveMetadata, Source[ByteString, Any])]
        .flatMapConcat { case (metadata, bytes) =>
          Source.lazySingle(() => emit(zipOut.putNextEntry(new ZipEntry(metadata.filePath))))
            .concatLazy(bytes.map(b => emit(zipOut.write(b.toArray))))
            .concatLazy(Source.lazySingle(() => emit(zipOut.closeEntry())))
        }
        .concatLazy(Source.lazySingle(() => emit(zipOut.close())))
        .filter(_.nonEmpty)
    }.mapMaterializedValue(_ => NotUsed)

  private final class DrainableOutputStream extends ByteArrayOutputStream {
    def drain(): ByteString = {
      val bytes = ByteString.fromArray(toByteArray)
      reset()
      bytes
    }
  }
}
