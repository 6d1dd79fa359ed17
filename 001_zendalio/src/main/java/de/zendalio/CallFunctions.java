package de.zendalio;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.audio.PlaybackEarlyMediaResourceFile;
import de.vertico.starface.module.core.runtime.functions.callHandling.audio.PlaybackResourceFile2;
import de.vertico.starface.module.core.runtime.functions.callHandling.audio.Record4;
import de.vertico.starface.module.core.runtime.functions.callHandling.audio.StopRecord;
import de.vertico.starface.module.core.runtime.functions.callHandling.audio.TextToSpeech2;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.Answer;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.Busy;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.CallPhonenumber2;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.GetCallUUID;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.GetCalledNumber;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.GetCallee;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.GetCaller2;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.GetCurrentChannel;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.Hangup;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.IsChannelOpen;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.IsInternalCall;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.SetCalledNumber;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.VoiceMail2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service class for invoking functions of the <code>callHandling</code> group.
 */
@Component
public class CallFunctions {
    /**
     * Every method builds a fresh function bean, sets its public fields and executes it against
     * the AGI environment. The bean is returned even when execution failed, so result fields may
     * be unset.
     */
    private final ModuleLogger logger;
    private final IAGIRuntimeEnvironment runtimeEnvironment;
    private boolean logErrors;
    private boolean throwOnError;

    @Autowired
    public CallFunctions(ModuleLogger logger, IAGIRuntimeEnvironment runtimeEnvironment) {
        this.logger = logger;
        this.runtimeEnvironment = runtimeEnvironment;
        // throwOnError stays false here, so failures are logged and swallowed until
        // setThrowOnError is called.
        this.logErrors = true;
    }

    public CallFunctions(ModuleEnvironment moduleEnvironment) {
        // Default policy: log failures, never throw.
        this(moduleEnvironment, true, false);
    }

    public CallFunctions(ModuleEnvironment moduleEnvironment, boolean logErrors, boolean throwOnError) {
        this.logger = moduleEnvironment.getLogger();
        this.runtimeEnvironment = moduleEnvironment.getAgiEnvironment();
        this.logErrors = logErrors;
        this.throwOnError = throwOnError;
    }

    /**
     * Applies to every later call on this instance, which as a Spring singleton is shared by all
     * its users.
     */
    public void setLogErrors(boolean logErrors) {
        this.logErrors = logErrors;
    }

    /**
     * Same sharing applies as for setLogErrors. With it set, every method below can throw
     * AgiException.
     */
    public void setThrowOnError(boolean throwOnError) {
        this.throwOnError = throwOnError;
    }

    public Answer answer() {
        Answer function = new Answer();
        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public Answer answerWithDelay(int delay) {
        Answer function = new Answer();
        function.delay = delay;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public Busy busy() {
        Busy function = new Busy();

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public CallPhonenumber2 callPhoneNumber(String phoneNumber, String name, String clid, int timeout, String reference,
            String amiChannel, boolean detectFax) {
        CallPhonenumber2 function = new CallPhonenumber2();
        function.phoneNumber = phoneNumber;
        function.callerName = name;
        function.callerNumber = clid;
        function.timeout = timeout;
        function.reference = reference;
        function.amiChannel = amiChannel;
        function.detectFax = detectFax;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Invoke {@link GetCalledNumber}, returning a bean from which the called number can be extracted.
     */
    public GetCalledNumber getCalledNumber() {
        GetCalledNumber function = new GetCalledNumber();
        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Invoke {@link GetCallee}, returning a bean from which the target name can be extracted.
     */
    public GetCallee getCallee() {
        GetCallee function = new GetCallee();
        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Invoke {@link GetCaller2}, returning a bean from which the caller name can be extracted.
     */
    public GetCaller2 getCaller() {
        GetCaller2 function = new GetCaller2();
        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Invoke {@link GetCallUUID} for the current AGI channel, returning a bean from which the UUID can be extracted.
     */
    public GetCallUUID getCallUuid() {
        // A null channel name selects the current AGI channel.
        return getCallUuid(null);
    }

    /**
     * Invoke {@link GetCallUUID} for the provided channel, returning a bean from which the UUID can be extracted.
     */
    public GetCallUUID getCallUuid(String channel) {
        GetCallUUID function = new GetCallUUID();
        function.channelName = channel;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Invoke {@link GetCurrentChannel}, returning a bean from which the channels string identifier can be extracted.
     */
    public GetCurrentChannel getCurrentChannel() {
        GetCurrentChannel function = new GetCurrentChannel();

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public Hangup hangup() {
        final Hangup function = new Hangup();

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public IsChannelOpen isChannelOpen() {
        final IsChannelOpen function = new IsChannelOpen();

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public IsInternalCall isInternalCall() {
        final IsInternalCall function = new IsInternalCall();

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public PlaybackEarlyMediaResourceFile playEarlyMedia(String filename) {
        // Passes an empty fallback list rather than null.
        return playEarlyMedia(filename, Collections.emptyList());
    }

    public PlaybackEarlyMediaResourceFile playEarlyMedia(String filename, List<String> languageFallbacks) {
        PlaybackEarlyMediaResourceFile function = new PlaybackEarlyMediaResourceFile();
        function.defaultFile = filename;
        // The caller's list is stored by reference, not copied.
        function.alternativeFiles = languageFallbacks;
        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public PlaybackResourceFile2 playFile(String filename, int timeout, int maxDigits) {
        return playFile(filename, Collections.emptyList(), timeout, maxDigits);
    }

    /**
     * Playback the specified audio file, with provided languageFallbacks as alternative files.
     *
     * @param timeout the DTMF timeout of the playback.
     * @param maxDigits the maximum number of digits the user is allowed to press.
     */
    public PlaybackResourceFile2 playFile(String filename, List<String> languageFallbacks, int timeout, int maxDigits) {
        PlaybackResourceFile2 function = new PlaybackResourceFile2();
        function.defaultFile = filename;
        function.alternativeFiles = languageFallbacks;
        // This is the DTMF timeout, not a playback length.
        function.dtmfTimeout = timeout;
        function.maxDigits = maxDigits;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Begins recording the '''asynchronous''' mode without silence- and duration thresholds.
     * The recording has to be stopped with {@link #stopRecord()}.
     */
    public Record4 record(String destination, String filename, String recordingType) {
        return record(true, destination, filename, recordingType, 0, 0);
    }

    /**
     * Begins recording the '''synchronous''' mode with silence- and duration thresholds.
     */
    public Record4 record(String destination, String filename, int timeout, int maxduration) {
        // Synchronous recordings get an empty recording type.
        return record(false, destination, filename, "", timeout, maxduration);
    }

    /**
     * Records the audio from the currently running channel.
     *
     * @param async When true, the recording is performed '''asynchronous''' and has to be stopped with {@link #stopRecord()}.
     *  When false, the recording is performed '''synchronous'''.
     * @param recordingDirectory the directory on the server in which the recorded file should be saved.
     * @param filename the name of the file in which the recording should be saved.
     * @param recordingType the recording type.
     * @param timeout the silence threshold of the recording.
     * @param maxduration the maximum duration of the recording.
     */
    public Record4 record(boolean async, String recordingDirectory, String filename, String recordingType, int timeout, int maxduration) {
        Record4 function = new Record4();
        // These two strings are the only mode values this class ever hands to Record4.
        function.mode = async ? "Asynchronous" : "Synchronous";
        function.directoryName = recordingDirectory;
        function.fileName = filename;
        function.type = recordingType;
        function.silence = timeout;
        function.maxDuration = maxduration;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Replace the called number in the channel with the provided number.
     */
    public SetCalledNumber setCalledNumber(String calledNumber) {
        SetCalledNumber function = new SetCalledNumber();
        function.calledNumber = calledNumber;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Stop the active recording on the currently running channel.
     * This function has to be called after all asynchronous recordings.
     */
    public StopRecord stopRecord() {
        StopRecord function = new StopRecord();

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Read the provided text to the caller provided specified voice.
     */
    public TextToSpeech2 textToSpeech(String text, String voice, int timeOut, int maxDigits) {
        // A single text is wrapped in an immutable one-element list.
        return textToSpeech(Collections.singletonList(text), voice, timeOut, maxDigits);
    }

    /**
     * Read the provided list of texts to the caller provided specified voice.
     */
    public TextToSpeech2 textToSpeech(List<String> text, String voice, int timeOut, int maxDigits) {
        TextToSpeech2 function = new TextToSpeech2();
        function.text = text;
        function.speaker = voice;
        function.dtmfTimeout = timeOut;
        function.maxDigits = maxDigits;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public VoiceMail2 voiceMail(String voicemailId, PresenceState presenceState, String customAnnouncement) {
        final VoiceMail2 function = new VoiceMail2();
        function.voicemailid = voicemailId;
        function.defaultCustomAnnouncement = customAnnouncement;

        // the announcement type is resolved reflectively by the name of the presence state
        try {
            // Matches the constant whose toString equals the presence state's. presenceState must
            // not be null, since a NullPointerException here is not caught.
            Object state = Arrays.stream(
                Class.forName("de.vertico.starface.module.core.runtime.functions.callHandling.call.VoiceMail2$AnnouncementType").getEnumConstants()
            ).filter(s -> StringUtils.equals(s.toString(), presenceState.toString())).findFirst().orElse(null);
            // If no constant matches, announce stays at its default.
            if (state != null) {
                VoiceMail2.class.getField("announce").set(function, state);
            }
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
            // Reflection failures are always logged, whatever logErrors says, and never thrown.
            // The voicemail still executes afterwards.
            logger.errorException(e);
        }

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * With both flags off, a failure leaves no trace except the returned bean.
     */
    private void handleError(Exception e) {
        if (logErrors) {
            logger.errorException(e);
        }
        if (throwOnError) {
            // Wrapped in an unchecked exception so that callers need not declare checked ones.
            throw new AgiException(e);
        }
    }
}
