/*
 * Runs one FIX session over a non-blocking socket from doWork: receive reads, parses and
 * dispatches each complete message to onMessage, then processTimers handles heartbeats and
 * timeouts. Outgoing messages get their body from sessionBuilder or the caller, are framed by send
 * in sendBuffer, queued in out and written by flush as far as the socket takes them. Status goes
 * from DISCONNECTED to SOCKET_CONNECTED or LOGON_SENT on a connection, to APPLICATION_CONNECTED on
 * Logon, to LOGOUT_SENT after logout and back in disconnect. Sequence numbers are kept in fields
 * across reconnects unless resetSeqNumsOnLogon is set.
 */
package lansaren.efix.endpoint.session;

import lansaren.anvil.util.ByteSequence;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.connector.Connector;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.message.Header;
import lansaren.efix.message.Message;
import lansaren.efix.message.MessageParser;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.efix.message.field.MsgType;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

import org.agrona.DirectBuffer;

/**
 * A FIX 4.4 session over one non-blocking TCP connection at a time; everything runs from doWork()
 * on the caller's thread. An INITIATOR connects through its context's connector, retrying every
 * connect interval, and sends Logon; an ACCEPTOR is handed each connection that its listener
 * accepts and answers the Logon that comes on it. Both leave a connection whose Logon doesn't come
 * within the logon timeout, keep heartbeats, answer test requests, keep sequence numbers in memory,
 * answer a ResendRequest with a SequenceReset-GapFill and a Logout with a Logout. onClose() sends
 * Logout and waits a while for the answer.
 */
public abstract class Session extends AbstractWorker {

    /**
     * Also the most that one inbound message may take: receive throws when it fills the in buffer
     * without being complete.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Milliseconds that processTimers waits for the answer to our Logout before disconnecting.
     */
    private static final long LOGOUT_TIMEOUT = 2000;

    protected final MessageBuilder builder = new MessageBuilder();
    protected final Buffer messageBuffer = new UnsafeBuffer(new byte[BUFFER_SIZE]);
    protected final EpochClock clock;

    private final SessionContext context;
    private final Connector connector;
    /**
     * Builds the bodies of session-level messages; send copies them into sendBuffer behind the
     * header.
     */
    private final MessageBuilder sessionBuilder = new MessageBuilder();
    private final UnsafeBuffer sessionBuffer = new UnsafeBuffer(new byte[1024]);
    private final MessageBuilder sendBuilder = new MessageBuilder();
    /**
     * Room for a body of up to BUFFER_SIZE bytes plus the header and trailer that send adds.
     */
    private final UnsafeBuffer sendBuffer = new UnsafeBuffer(new byte[BUFFER_SIZE + 1024]);
    private final ByteBuffer in = ByteBuffer.allocate(BUFFER_SIZE);
    /**
     * Wraps the same array as in, so the parser reads the bytes that channel.read wrote without a
     * copy.
     */
    private final UnsafeBuffer inBuffer = new UnsafeBuffer(in.array());
    /**
     * Holds encoded messages that a write hasn't taken yet; flush keeps the rest at its start.
     */
    private final ByteBuffer out = ByteBuffer.allocate(4 * BUFFER_SIZE);
    private final Header header = new Header();
    private final Message message = new Message();

    /**
     * An acceptor made without a SessionId gets it from the first Logon it answers.
     */
    private SessionId sessionId;
    private SocketChannel channel;
    /**
     * Set by flush when a write fails and thrown by the next receive, so the failure goes through
     * doWork's error handling.
     */
    private IOException writeError;
    private SessionStatus status = SessionStatus.DISCONNECTED;
    private boolean closing;
    private boolean resendRequested;
    private boolean testRequestSent;
    private long nextSenderSeqNum = 1;
    private long nextTargetSeqNum = 1;
    /**
     * Milliseconds, like every time this class compares with now.
     */
    private long heartbeatInterval;
    private long lastSent;
    private long lastReceived;
    /**
     * The logon timeout while waiting for Logon, the logout timeout in LOGOUT_SENT.
     */
    private long deadline;

    public Session(SessionContext context) {
        this.context = context;
        this.clock = context.clock();
        this.sessionId = context.sessionId;
        this.connector = context.sessionType == SessionType.INITIATOR ? context.connector() : null;
        // The context gives seconds, for example 30, which becomes 30000 ms.
        this.heartbeatInterval = context.heartbeatInterval * 1000L;
    }

    protected abstract void onStatusUpdate(SessionStatus previous, SessionStatus current);

    protected abstract void onError(Throwable e);

    /**
     * Writes the Logon's body: 98, 108 and, when resetSeqNum, 141=Y; overrides add their fields.
     */
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        // 108 goes back out in seconds: 30000 / 1000 = 30.
        builder.addInt(98, 0).addLong(108, heartbeatInterval / 1000);
        if (resetSeqNum) {
            builder.addBoolean(141, true);
        }
    }

    protected void onAppMessage(Header header, Message message) {
    }

    /**
     * The session's timers: logon and logout timeouts, heartbeats and test requests.
     */
    protected int processTimers(long now) {
        if (status == SessionStatus.APPLICATION_CONNECTED) {
            // With a 30000 ms interval, 60000 ms without any inbound message ends the connection.
            if (now - lastReceived >= 2 * heartbeatInterval) {
                onError(new TimeoutException("Nothing received for " + (now - lastReceived) + " ms"));
                disconnect(now);
            } else if (now - lastReceived >= heartbeatInterval * 6 / 5 && !testRequestSent) {
                testRequestSent = true;
                sessionBuilder.wrap(sessionBuffer).addLong(112, now);
                sendSessionMessage(MsgType.TEST_REQUEST);
            } else if (now - lastSent >= heartbeatInterval) {
                sendHeartbeat(null);
            } else {
                return 0;
            }
            return 1;
        }
        // Outside APPLICATION_CONNECTED only the deadline matters, and it counts only while a
        // connection is up.
        if (status == SessionStatus.DISCONNECTED || now < deadline) {
            return 0;
        }
        // Reaching the logout deadline just disconnects; in the other states it means the Logon
        // never came.
        if (status != SessionStatus.LOGOUT_SENT) {
            onError(new TimeoutException("No Logon within " + context.logonTimeout + " ms"));
        }
        disconnect(now);
        return 1;
    }

    /**
     * Sends an application message whose body (the fields after the standard header) the buffer
     * holds; the standard header and trailer are added here.
     */
    protected void sendAppMessage(ByteSequence msgType, DirectBuffer buffer, int offset, int length) {
        if (status != SessionStatus.APPLICATION_CONNECTED) {
            throw new IllegalStateException("Session not connected: " + status);
        }
        // The number is taken only after the status check, so a refused send uses none.
        send(msgType, buffer, offset, length, nextSenderSeqNum++, false);
    }

    /**
     * Sends Logout (with the text, if any) and disconnects once it is answered or after a while.
     */
    protected void logout(String text) {
        sessionBuilder.wrap(sessionBuffer);
        if (text != null) {
            sessionBuilder.addString(58, text);
        }
        sendSessionMessage(MsgType.LOGOUT);
        // The deadline starts after the Logout is queued; an answering Logout or end of stream
        // disconnects sooner.
        deadline = clock.time() + LOGOUT_TIMEOUT;
        setStatus(SessionStatus.LOGOUT_SENT);
    }

    public SessionStatus status() {
        return status;
    }

    /**
     * An acceptor takes a connection that its listener accepted.
     */
    public void accept(SocketChannel channel) throws IOException {
        // An acceptor takes one connection at a time; its caller must wait for DISCONNECTED.
        if (this.channel != null) {
            throw new IllegalStateException("Session already connected");
        }
        channel.configureBlocking(false);
        connected(channel, clock.time());
    }

    @Override
    public int doWork() {
        long now = clock.time();
        int work = 0;
        try {
            if (channel != null) {
                work += receive(now);
            } else if (connector != null && !closing) {
                SocketChannel connected = connector.connect(now);
                if (connected != null) {
                    connected(connected, now);
                    work++;
                }
            }
            work += processTimers(now);
        } catch (Exception e) {
            onError(e);
            disconnect(now);
            work++;
        }
        return work;
    }

    @Override
    public void onClose() {
        closing = true;
        if (status == SessionStatus.APPLICATION_CONNECTED) {
            logout(null);
            // doWork runs until the Logout is answered, the stream ends or the logout deadline
            // passes, parking 1 ms between passes.
            while (channel != null) {
                doWork();
                LockSupport.parkNanos(1_000_000);
            }
        }
        // Also ends a connection that was open but not logged on.
        disconnect(clock.time());
        if (connector != null) {
            connector.close();
        }
    }

    private void connected(SocketChannel channel, long now) {
        this.channel = channel;
        // Bytes and flags left from the last connection must not carry over to this one.
        in.clear();
        out.clear();
        writeError = null;
        resendRequested = false;
        testRequestSent = false;
        lastReceived = now;
        deadline = now + context.logonTimeout;
        // Reset before an initiator's Logon, so that Logon goes out with 34=1.
        if (context.resetSeqNumsOnLogon) {
            nextSenderSeqNum = 1;
            nextTargetSeqNum = 1;
        }
        if (context.sessionType == SessionType.INITIATOR) {
            sendLogon(context.resetSeqNumsOnLogon);
            setStatus(SessionStatus.LOGON_SENT);
        } else {
            setStatus(SessionStatus.SOCKET_CONNECTED);
        }
    }

    private void disconnect(long now) {
        if (channel != null) {
            CloseHelper.close(channel);
            channel = null;
            if (connector != null) {
                // Lets the connector schedule its next attempt, or move on to its next address.
                connector.disconnected(now);
            }
            setStatus(SessionStatus.DISCONNECTED);
        }
    }

    private void setStatus(SessionStatus current) {
        SessionStatus previous = status;
        status = current;
        onStatusUpdate(previous, current);
    }

    private int receive(long now) throws Exception {
        if (writeError != null) {
            throw writeError;
        }
        // Flushes first so output left by an earlier partial write goes on each cycle, even when
        // nothing new is sent.
        flush();
        // A negative read is end of stream, expected once our Logout is out.
        if (channel.read(in) < 0) {
            if (status == SessionStatus.LOGOUT_SENT) {
                disconnect(now);
                return 1;
            }
            throw new EOFException("Connection closed by the counterparty");
        }
        int offset = 0;
        int work = 0;
        int length;
        // A positive result is the length of one complete message at offset; the loop also stops
        // when onMessage has disconnected.
        while (channel != null && (length = MessageParser.parse(inBuffer, offset, in.position() - offset, header, message)) > 0) {
            if (context.log != null) {
                context.log.log(true, inBuffer, offset, length);
            }
            onMessage(now);
            offset += length;
            work++;
        }
        if (channel != null) {
            // Moves the unparsed tail to the front: with 300 bytes read and 250 parsed, 50 bytes
            // are left at index 0 and reading goes on at position 50.
            in.flip().position(offset);
            in.compact();
            // A full buffer here holds no complete message.
            if (!in.hasRemaining()) {
                throw new IllegalStateException("Message longer than " + BUFFER_SIZE + " bytes");
            }
        }
        return work;
    }

    private void onMessage(long now) {
        // Any inbound message resets the heartbeat timer and allows a new TestRequest.
        lastReceived = now;
        testRequestSent = false;
        ByteSequence msgType = header.msgType();
        // Multi-character MsgTypes become 0, which is handled as an application message below.
        byte type = msgType.length() == 1 ? msgType.byteAt(0) : 0;
        long seqNum = header.msgSeqNum();
        // Logon is handled before the status check, since it is what moves the status on.
        if (type == 'A') {
            onLogon(seqNum);
            return;
        }
        if (status != SessionStatus.APPLICATION_CONNECTED && status != SessionStatus.LOGOUT_SENT) {
            throw new IllegalStateException("Expected Logon, received " + message);
        }
        // SequenceReset-Reset sets the expected number straight from 36, whatever its own
        // MsgSeqNum.
        if (type == '4' && !"Y".equals(message.getString(123))) {
            nextTargetSeqNum = message.getLong(36);
            return;
        }
        // A low number that is a PossDup is dropped; any other low number gets a Logout.
        if (seqNum < nextTargetSeqNum) {
            if (!header.possDup()) {
                logout("MsgSeqNum too low, expecting " + nextTargetSeqNum + " but received " + seqNum);
            }
            return;
        }
        // ResendRequest and Logout are acted on even when their number is ahead of the expected
        // one.
        if (type == '2') {
            sendGapFill(message.getLong(7));
        } else if (type == '5') {
            if (status != SessionStatus.LOGOUT_SENT) {
                logout(null);
            }
            disconnect(now);
            return;
        }
        // A gap drops the message and asks for a resend from nextTargetSeqNum; resendRequested
        // keeps it to one request until an in-order message arrives.
        if (seqNum > nextTargetSeqNum) {
            requestResend();
            return;
        }
        resendRequested = false;
        // A gap fill moves on to its NewSeqNo: expecting 5, a gap fill with 36=9 makes it 9.
        nextTargetSeqNum = type == '4' ? message.getLong(36) : seqNum + 1;
        if (type == '1') {
            sendHeartbeat(message.getString(112));
        } else if (type == 0 || type > '5') {
            try {
                onAppMessage(header, message);
            } catch (RuntimeException e) {
                onError(e);
            }
        }
    }

    private void onLogon(long seqNum) {
        boolean reset = "Y".equals(message.getString(141));
        // On an acceptor's first Logon it takes the CompIDs swapped when none are set, the
        // counterparty's HeartBtInt, and resets its own numbers when asked.
        if (context.sessionType == SessionType.ACCEPTOR && status == SessionStatus.SOCKET_CONNECTED) {
            if (sessionId == null) {
                sessionId = new SessionId(message.getString(56), message.getString(49));
            }
            heartbeatInterval = message.getLong(108) * 1000;
            if (reset) {
                nextSenderSeqNum = 1;
            }
        } else if (status != SessionStatus.LOGON_SENT) {
            throw new IllegalStateException("Unexpected Logon in status " + status);
        }
        if (reset) {
            // With a reset the Logon's own number, normally 1, is the expected one.
            nextTargetSeqNum = seqNum;
        }
        if (seqNum < nextTargetSeqNum) {
            logout("MsgSeqNum too low, expecting " + nextTargetSeqNum + " but received " + seqNum);
            return;
        }
        if (context.sessionType == SessionType.ACCEPTOR) {
            // The acceptor's answer carries 141=Y when the Logon asked for a reset.
            sendLogon(reset);
        }
        if (seqNum > nextTargetSeqNum) {
            // A Logon ahead of the expected number still logs on, but asks for the missing
            // messages.
            requestResend();
        } else {
            nextTargetSeqNum = seqNum + 1;
        }
        setStatus(SessionStatus.APPLICATION_CONNECTED);
    }

    private void sendLogon(boolean resetSeqNum) {
        sessionBuilder.wrap(sessionBuffer);
        makeLogon(resetSeqNum, sessionBuilder);
        sendSessionMessage(MsgType.LOGON);
    }

    private void sendHeartbeat(String testReqId) {
        sessionBuilder.wrap(sessionBuffer);
        if (testReqId != null) {
            sessionBuilder.addString(112, testReqId);
        }
        sendSessionMessage(MsgType.HEARTBEAT);
    }

    private void requestResend() {
        if (!resendRequested) {
            resendRequested = true;
            sessionBuilder.wrap(sessionBuffer).addLong(7, nextTargetSeqNum).addInt(16, 0);
            sendSessionMessage(MsgType.RESEND_REQUEST);
        }
    }

    /**
     * Nothing is stored to resend: the messages from beginSeqNo on are skipped with a gap fill.
     */
    private void sendGapFill(long beginSeqNo) {
        // Nothing is sent for a begin at or past the next number; otherwise one gap fill goes out
        // with 34=beginSeqNo and PossDup, for example 34=7 and 36=12 when 12 is next, without
        // using a new number.
        if (beginSeqNo < nextSenderSeqNum) {
            sessionBuilder.wrap(sessionBuffer).addBoolean(123, true).addLong(36, nextSenderSeqNum);
            send(MsgType.SEQUENCE_RESET, sessionBuffer, 0, sessionBuilder.size(), beginSeqNo, true);
        }
    }

    private void sendSessionMessage(ByteSequence msgType) {
        // Each session message takes the next sender number, so a Heartbeat or TestRequest counts
        // like an application message.
        send(msgType, sessionBuffer, 0, sessionBuilder.size(), nextSenderSeqNum++, false);
    }

    private void send(ByteSequence msgType, DirectBuffer body, int offset, int length, long seqNum, boolean possDup) {
        long now = clock.time();
        // Header fields go in the order 8, 35, 49, 56, 34; endMessage returns where the finished
        // message starts in sendBuffer.
        sendBuilder.wrap(sendBuffer).startMessage(context.fixVersion.beginString()).addString(35, msgType)
            .addString(49, sessionId.senderCompId()).addString(56, sessionId.targetCompId()).addLong(34, seqNum);
        if (possDup) {
            // A resent message carries 43=Y and 122 with the current time.
            sendBuilder.addBoolean(43, true).addTimestamp(122, now);
        }
        sendBuilder.addTimestamp(52, now).addBytes(body, offset, length);
        int start = sendBuilder.endMessage();
        int size = sendBuilder.size() - start;
        if (context.log != null) {
            context.log.log(false, sendBuffer, start, size);
        }
        // The message is queued in out and written now as far as the socket takes it.
        out.put(sendBuffer.byteArray(), start, size);
        lastSent = now;
        flush();
    }

    private void flush() {
        // After a write has failed nothing more is written; the error waits for receive.
        if (out.position() > 0 && writeError == null) {
            try {
                channel.write(out.flip());
            } catch (IOException e) {
                writeError = e;
            } finally {
                // Keeps what the write didn't take at the start of out for the next flush.
                out.compact();
            }
        }
    }
}
