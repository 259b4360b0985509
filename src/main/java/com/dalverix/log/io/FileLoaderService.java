package com.dalverix.log.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service provide lines from large Dalverix log files.
 * This service is based on {@link org.apache.commons.io.input.ReversedLinesFileReader}. Notice that it
 * may throw {@link java.lang.OutOfMemoryError}, if next line size will be more than {@link Runtime#maxMemory()}.
 */
@Component
@Service(FileLoaderService.class)
public class FileLoaderService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileLoaderService.class);

    /**
     *
     * @param file for reading
     * @param lines number of lines from end of the file; zero or less reads the whole file
     * @return string with last n lines, or empty string if file is empty
     * @throws FileLoadException in case on any I/O problem
     */
    public String loadLastLines(File file, int lines) throws FileLoadException {
        try {
            return load(file, lines).toString();
        } catch (FileNotFoundException e) {
            LOGGER.error("Dalverix log file wasn't found in {}:", file, e);
            throw new FileLoadException(String.format("Dalverix log file wasn't found : %1$s", file.getPath()), e);
        } catch (IOException e) {
            LOGGER.error("Exception on reading log file {}:", file, e);
            throw new FileLoadException("Exception on reading log file", e);
        }
    }

    private StringBuilder load(File file, int linesToRead) throws IOException {
        boolean readWholeFile = linesToRead <= 0;
        int currentLine = 0;
        StringBuilder result = new StringBuilder();

        try (ReversedLinesFileReader reader = new ReversedLinesFileReader(file, 4096, Charset.forName("UTF-8"))) {
            while (readWholeFile || currentLine < linesToRead) {
                String lastLine = reader.readLine();
                if (lastLine == null)
                    break;
                result.append(lastLine).append("\n");
                currentLine++;
            }
        }

        return result;
    }
}
