package ZaldeBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OpenPGP processor's PGPZip steps: a folder archived into memory as tar, then the archive
 * opened from those bytes and extracted into another folder.
 */
public class TarArchiverTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void folderRoundTripsThroughATarInMemory() throws Exception {
    File src = tmp.newFolder("docs");
    Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.US_ASCII));
    new File(src, "sub").mkdir();
    byte[] big = new byte[1500];
    for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
    Files.write(new File(src, "sub/b.bin").toPath(), big);

    TarArchiver writer = new TarArchiver(null, new Object());
    writer.reset();
    writer.setOverwrite(true);
    ByteBuffer archive = new ByteBuffer();
    writer.setArchiveBuffer(archive);
    writer.addDirectory(src.getPath());
    writer.compress();
    byte[] tar = archive.getBytes();
    // a header per entry (docs/, docs/a.txt, docs/sub/, docs/sub/b.bin), data in 512-byte blocks, 1024 closing zeros
    assertEquals(512 * (4 + 1 + 3) + 1024, tar.length);

    File out = tmp.newFolder("out");
    TarArchiver reader = new TarArchiver(null, new Object());
    reader.reset();
    reader.setOverwrite(true);
    reader.setExtractDirectory(out.getPath());
    reader.setArchiveData(tar);
    reader.open();
    reader.extract();
    assertEquals("alpha", new String(Files.readAllBytes(new File(out, "docs/a.txt").toPath()), StandardCharsets.US_ASCII));
    assertArrayEquals(big, Files.readAllBytes(new File(out, "docs/sub/b.bin").toPath()));
  }

  @Test
  public void listsANameWithBytesAbove127() throws Exception {
    File src = tmp.newFolder("docs");
    Files.write(new File(src, "ab.txt").toPath(), new byte[1]);
    TarArchiver writer = new TarArchiver(null, new Object());
    writer.reset();
    ByteBuffer archive = new ByteBuffer();
    writer.setArchiveBuffer(archive);
    writer.addDirectory(src.getPath());
    writer.compress();
    byte[] tar = archive.getBytes();
    // the second header's name "docs/ab.txt" becomes "docs/\u00e4.txt" in UTF-8
    tar[512 + 5] = (byte) 0xC3;
    tar[512 + 6] = (byte) 0xA4;
    TarArchiver reader = new TarArchiver(null, new Object());
    reader.reset();
    reader.setArchiveData(tar);
    reader.open();
    assertEquals("docs/\u00e4.txt", ((FileEntry) reader.entries.elementAt(1)).getCompressedName());
  }

  @Test
  public void writesTheArchiveIntoAFolderNotYetMade() throws Exception {
    File src = tmp.newFolder("docs");
    Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.US_ASCII));
    File tar = new File(tmp.getRoot(), "new/docs.tar");
    TarArchiver writer = new TarArchiver(null, new Object());
    writer.reset();
    writer.setArchiveFile(tar.getPath());
    writer.addDirectory(src.getPath());
    writer.compress();
    assertEquals(512 * 3 + 1024, tar.length());
  }
}
