// Stand-in for the outside SDK: reads the <results><result><field k=..><value><text>.. form one row at a time.
package com.splunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ResultsReaderXml implements Iterable<Event> {
    private final InputStream in;
    private final XMLStreamReader xml;

    public ResultsReaderXml(InputStream stream) throws IOException {
        PushbackInputStream pin = new PushbackInputStream(stream, 1);
        int first = pin.read();
        in = pin;
        if (first < 0) {
            xml = null;
            pin.close();
            return;
        }
        pin.unread(first);
        try {
            XMLInputFactory f = XMLInputFactory.newInstance();
            f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xml = f.createXMLStreamReader(pin, "UTF-8");
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /** The next row, or null at the end; a field with several values gets them joined by "\n". */
    public Event getNextEvent() throws IOException {
        if (xml == null)
            return null;
        try {
            Event event = null;
            String field = null;
            while (xml.hasNext()) {
                int t = xml.next();
                if (t == XMLStreamConstants.START_ELEMENT) {
                    String name = xml.getLocalName();
                    if (name.equals("result"))
                        event = new Event();
                    else if (event != null && name.equals("field"))
                        field = xml.getAttributeValue(null, "k");
                    else if (field != null && (name.equals("text") || name.equals("v")))
                        event.merge(field, xml.getElementText(), (a, b) -> a + "\n" + b);
                } else if (t == XMLStreamConstants.END_ELEMENT) {
                    if (xml.getLocalName().equals("field"))
                        field = null;
                    else if (xml.getLocalName().equals("result"))
                        return event;
                }
            }
            close();
            return null;
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    public void close() throws IOException {
        in.close();
    }

    @Override
    public Iterator<Event> iterator() {
        return new Iterator<Event>() {
            private Event next = read();

            private Event read() {
                try {
                    return getNextEvent();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public boolean hasNext() {
                return next != null;
            }

            public Event next() {
                if (next == null)
                    throw new NoSuchElementException();
                Event e = next;
                next = read();
                return e;
            }
        };
    }
}
