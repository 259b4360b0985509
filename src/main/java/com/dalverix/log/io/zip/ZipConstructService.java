package com.dalverix.log.io.zip;

import com.google.common.io.CountingOutputStream;
import com.dalverix.log.io.DalverixIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(ZipConstructService.class)
public class ZipConstructService {

    /**
     * Creates zip file from {@code entries} and appends its bytes to {@code outputStream}. Files are not deleted from disk.
     * Note that zip file is not stored anywhere. It will appear only through {@code outputStream}.
     * @param outputStream stream to which zip bytes will be written
     * @return how many bytes were appended to {@code outputStream}
     * @throws DalverixIOException if failure occurred during constructing or writing zip file
     */
    public long appendOutputWithZip(OutputStream outputStream, File... entries) throws DalverixIOException {
        try {
            CountingOutputStream proxyForCount = new CountingOutputStream(outputStream);
            try (ZipOutputStream zos = new ZipOutputStream(proxyForCount)) {
                for (File entry : entries) {
                    addFileToZipStream(entry, zos);
                }
            }
            return proxyForCount.getCount();
        } catch (IOException ioe) {
            throw new DalverixIOException("Failed to construct zip file", ioe);
        }
    }

    private void addFileToZipStream(File entry, ZipOutputStream zos) throws IOException {
        try (InputStream fileStream = new FileInputStream(entry)) {
            zos.putNextEntry(new ZipEntry(entry.getName()));
            IOUtils.copy(fileStream, zos);
            zos.closeEntry();
        }
    }
}
