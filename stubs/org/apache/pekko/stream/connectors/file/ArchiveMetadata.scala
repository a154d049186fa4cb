// Stand-in for pekko-connectors-file's ArchiveMetadata (org.apache.pekko.stream.connectors.file), not served by the Maven repository.
package org.apache.pekko.stream.connectors.file

/** Metadata of one archive entry: its path inside the archive. */
final case class ArchiveMetadata(filePath: String)
