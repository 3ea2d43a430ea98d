/*
 * Wraps an XMLStreamWriter and forwards every call to it unchanged, with the same arguments in the
 * same order. Being abstract, it lets a subclass override only the calls it wants to alter and
 * inherit forwarding for the rest. No state is kept beyond the wrapped writer, so element nesting,
 * namespace bindings and document order remain the wrapped writer's job.
 */
package com.norvanix.server.http.info;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

abstract class XmlStreamWriterDelegate implements XMLStreamWriter {
    /**
     * Final, and set once in the constructor; every method reads it.
     */
    private final XMLStreamWriter delegate;

    public XmlStreamWriterDelegate(XMLStreamWriter delegate) {
        this.delegate = delegate;
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        delegate.writeStartElement(localName);
    }

    /**
     * Namespace comes first here, while the three-argument overload below takes prefix, local name
     * and namespace. An override must keep that order when it forwards.
     */
    @Override
    public void writeStartElement(String namespaceURI,
                                  String localName) throws XMLStreamException {
        delegate.writeStartElement(namespaceURI, localName);

    }

    @Override
    public void writeStartElement(String prefix, String localName,
                                  String namespaceURI) throws XMLStreamException {
        delegate.writeStartElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String namespaceURI,
                                  String localName) throws XMLStreamException {
        delegate.writeEmptyElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(String prefix, String localName,
                                  String namespaceURI) throws XMLStreamException {
        delegate.writeEmptyElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException {
        delegate.writeEmptyElement(localName);
    }

    /**
     * Closes the most recently opened element on the wrapped writer, so each start call needs a
     * matching end call.
     */
    @Override
    public void writeEndElement() throws XMLStreamException {
        delegate.writeEndElement();
    }

    @Override
    public void writeEndDocument() throws XMLStreamException {
        delegate.writeEndDocument();
    }

    /**
     * Under the StAX contract, close frees the writer but does not close the underlying output
     * stream.
     */
    @Override
    public void close() throws XMLStreamException {
        delegate.close();
    }

    /**
     * Pushes any buffered output to the underlying stream, for example before the caller reads a
     * byte buffer.
     */
    @Override
    public void flush() throws XMLStreamException {
        delegate.flush();
    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        delegate.writeAttribute(localName, value);
    }

    /**
     * Four arguments run prefix, namespace, local name, value; the three-argument overload drops
     * the prefix and starts with the namespace.
     */
    @Override
    public void writeAttribute(String prefix, String namespaceURI,
                               String localName, String value) throws XMLStreamException {
        delegate.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName,
                               String value) throws XMLStreamException {
        delegate.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        delegate.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        delegate.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeComment(String data) throws XMLStreamException {
        delegate.writeComment(data);
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException {
        delegate.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(String target,
                                           String data) throws XMLStreamException {
        delegate.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException {
        delegate.writeCData(data);
    }

    @Override
    public void writeDTD(String dtd) throws XMLStreamException {
        delegate.writeDTD(dtd);
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException {
        delegate.writeEntityRef(name);
    }

    @Override
    public void writeStartDocument() throws XMLStreamException {
        delegate.writeStartDocument();
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException {
        delegate.writeStartDocument(version);
    }

    /**
     * Encoding comes before version, unlike the one-argument overload, which takes only the
     * version.
     */
    @Override
    public void writeStartDocument(String encoding,
                                   String version) throws XMLStreamException {
        delegate.writeStartDocument(encoding, version);
    }

    /**
     * Text is escaped by the wrapped writer, so characters like '<' come out as entities.
     */
    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        delegate.writeCharacters(text);
    }

    /**
     * Writes len chars of text starting at index start; the range must lie within the array.
     */
    @Override
    public void writeCharacters(char[] text, int start,
                                int len) throws XMLStreamException {
        delegate.writeCharacters(text, start, len);
    }

    /**
     * Looks up the prefix bound to the namespace URI in the wrapped writer's current scope.
     */
    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        return delegate.getPrefix(uri);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        delegate.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        delegate.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        delegate.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext() {
        return delegate.getNamespaceContext();
    }

    /**
     * Under StAX, an unsupported property name makes the wrapped writer throw
     * IllegalArgumentException, which passes through here.
     */
    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        return delegate.getProperty(name);
    }

}
