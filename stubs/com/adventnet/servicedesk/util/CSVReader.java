// Stand-in for the service-desk platform's CSVReader: reads a CSV text line by line (quoted fields may hold commas,
// doubled quotes and line breaks); after the last line it throws EOFException.
package com.adventnet.servicedesk.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class CSVReader {
    private final BufferedReader in;

    public CSVReader(InputStreamReader reader) {
        this.in = new BufferedReader(reader);
    }

    public Vector getAllFieldsInLine() throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new EOFException();
        }
        Vector fields = new Vector();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quoted) {
                    if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else if (c == '"') {
                        quoted = false;
                    } else {
                        field.append(c);
                    }
                } else if (c == '"') {
                    quoted = true;
                } else if (c == ',') {
                    fields.add(field.toString());
                    field.setLength(0);
                } else {
                    field.append(c);
                }
            }
            if (!quoted) {
                break;
            }
            String next = in.readLine();
            if (next == null) {
                break;
            }
            field.append('\n');
            line = next;
        }
        fields.add(field.toString());
        return fields;
    }

    public void close() throws IOException {
        in.close();
    }
}
