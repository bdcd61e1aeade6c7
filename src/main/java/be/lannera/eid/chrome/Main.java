/*
 * Reads length-prefixed UTF-8 JSON messages from standard input and hands each one to Middleware
 * until it reports that processing should stop. Each prefix is four bytes in the platform's native
 * byte order. If Middleware throws, the exception is logged and turned into an XML error response.
 * That response is wrapped in a JSON message and written to standard output with the same framing,
 * and the process then exits with status 1.
 */
package be.lannera.eid.chrome;

import be.lannera.eid.chrome.json.AbstractMessage;
import be.lannera.eid.chrome.json.ResponseMessage;
import be.lannera.eid.protocol.ErrorResponseType;
import be.lannera.eid.protocol.ObjectFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * Reads exactly four bytes; IOUtils.readFully throws EOFException if standard input ends
     * first. Because main calls this outside its try, that exception ends the program without an
     * error response.
     */
    private static int getLength() throws Exception {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        // Native order decides the value: on a little-endian machine the bytes 2C 01 00 00 decode
        // to 300.
        byteBuffer.order(ByteOrder.nativeOrder());
        byte data[] = new byte[4];
        IOUtils.readFully(System.in, data);
        byteBuffer.put(data);
        byteBuffer.flip();
        return byteBuffer.getInt();
    }

    public static void main(String[] args) throws Exception {
        Version version = new Version();
        LOGGER.info("eID Chrome Middleware version " + version.getVersion());
        LOGGER.info("Copyright (C) 2015-2016 Sample Vendor");
        Middleware middleware = new Middleware();
        boolean stop = false;
        do {
            int length = getLength();
            byte data[] = new byte[length];
            IOUtils.readFully(System.in, data);
            String json = new String(data, "UTF-8");
            LOGGER.debug("input: {}", json);
            try {
                // A true result ends the loop; false goes on to read the next message.
                stop = middleware.run(json);
            } catch (Exception e) {
                LOGGER.error("exception occurred: " + e.getMessage(), e);
                handleException(e);
                // Exits with status 1 once the error response is written, so no further messages
                // are read.
                System.exit(1);
            }
        } while (stop == false);
    }

    private static void handleException(Exception exception) throws Exception {
        ObjectFactory objectFactory = new ObjectFactory();
        ErrorResponseType errorResponse = objectFactory.createErrorResponseType();
        String cardReaderName = null;
        // Unwraps the reader context so the reported message and type come from the underlying
        // cause while the reader name is kept; for any other exception the reader name stays null.
        if (exception instanceof CardReaderContextException) {
            CardReaderContextException cardReaderContextException = (CardReaderContextException) exception;
            cardReaderName = cardReaderContextException.getCardReaderName();
            exception = (Exception) cardReaderContextException.getCause();
        }
        errorResponse.setCardReaderName(cardReaderName);
        errorResponse.setErrorMessage(exception.getMessage());
        errorResponse.setErrorType(exception.getClass().getName());
        StringBuilder errorDetails = new StringBuilder();
        StackTraceElement[] stackTraceElements = exception.getStackTrace();
        if (null != stackTraceElements) {
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                // Each frame becomes one line, such as "pkg.Class.method:42".
                errorDetails.append(stackTraceElement.getClassName())
                        .append(".")
                        .append(stackTraceElement.getMethodName())
                        .append(":")
                        .append(stackTraceElement.getLineNumber())
                        .append("\n");
            }
        }
        errorResponse.setErrorDetails(errorDetails.toString());
        Version version = new Version();
        errorResponse.setMiddlewareVersion(version.getVersion());
        errorResponse.setJavaVendor(version.getJavaVendor());
        errorResponse.setJavaVersion(version.getJavaVersion());
        errorResponse.setOperatingSystem(version.getOperatingSystem());
        errorResponse.setOperatingSystemVersion(version.getOperatingSystemVersion());
        errorResponse.setOperatingSystemArchitecture(version.getOperatingSystemArchitecture());
        StringWriter stringWriter = new StringWriter();
        JAXBContext jaxbContext = JAXBContext.newInstance(ObjectFactory.class);
        Marshaller marshaller = jaxbContext.createMarshaller();
        marshaller.marshal(objectFactory.createErrorResponse(errorResponse), stringWriter);
        ResponseMessage outputMessage = new ResponseMessage(stringWriter.getBuffer().toString());
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Because toJson is given AbstractMessage.class, this adapter adds a "type" field with the
        // value eid-chrome-extension-response beside the message fields.
        TypeAdapterFactory typeAdapterFactory = RuntimeTypeAdapterFactory.of(AbstractMessage.class, "type")
                .registerSubtype(ResponseMessage.class, "eid-chrome-extension-response");
        gsonBuilder.registerTypeAdapterFactory(typeAdapterFactory);
        Gson gson = gsonBuilder.create();
        String jsonOutput = gson.toJson(outputMessage, AbstractMessage.class);

        byte data[] = jsonOutput.getBytes("UTF-8");
        // Uses the same framing as the input: a four-byte native-order length of the UTF-8 bytes,
        // then the bytes themselves.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.putInt(data.length);
        byteBuffer.flip();
        IOUtils.write(byteBuffer.array(), System.out);
        IOUtils.write(data, System.out);
    }
}
