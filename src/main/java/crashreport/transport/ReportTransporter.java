/*
 * Sends crash report models as UTF-8 JSON through a data-transport channel bound to a CCT
 * destination. create initializes the delivery runtime and gets the channel
 * "FIREBASE_CRASHLYTICS_REPORT", whose payload bytes come from bytesOf. It then wraps the channel,
 * with the settings, in a Transport. send queues one report through that Transport and returns its
 * task. The destination's id and key are built once, at class load, by interleave.
 */
package crashreport.transport;

import android.content.Context;

import com.google.android.datatransport.cct.CCTDestination;
import com.google.android.gms.tasks.Task;

import common.ReportEnvelope;
import common.SendPolicy;

import model.ProcessModel;

import json.JsonEncoder;

import datatransport.ChannelFactory;
import datatransport.PayloadFormat;
import datatransport.PayloadTransformer;
import datatransport.ReportChannel;

import java.nio.charset.Charset;

import runtime.DeliveryRuntime;

import settings.SettingsProvider;

public class ReportTransporter {
    private static final JsonEncoder encoder;
    private static final String logSourceId;
    private static final String logSourceKey;
    /**
     * Casts each report to ProcessModel, so the channel must only be given that type.
     */
    private static final PayloadTransformer bytesTransformer = report -> bytesOf((ProcessModel) report);
    private final Transport transport;
    private final PayloadTransformer transformer;

    ReportTransporter(Transport transport, PayloadTransformer transformer) {
        this.transport = transport;
        this.transformer = transformer;
    }

    static {
        encoder = new JsonEncoder();
        logSourceId = interleave("", "");
        logSourceKey = interleave("", "");
    }

    public static byte[] bytesOf(ProcessModel processModel) {
        return toBytes(processModel);
    }

    public static ReportTransporter create(Context context, SettingsProvider sessionModelIdProvider, SendPolicy settingsProvider) {
        // The runtime has to be initialized before getInstance is called on the next line.
        DeliveryRuntime.initialize(context);
        ChannelFactory factory = DeliveryRuntime.getInstance().newFactory(new CCTDestination(logSourceId, logSourceKey));
        PayloadTransformer transformer = bytesTransformer;
        ReportChannel channel = factory.getChannel("FIREBASE_CRASHLYTICS_REPORT", ProcessModel.class, PayloadFormat.of("json"), transformer);
        Transport transport = new Transport(channel, sessionModelIdProvider.getSettings(), settingsProvider);
        return new ReportTransporter(transport, transformer);
    }

    private static byte[] toBytes(ProcessModel processModel) {
        return encoder.encode(processModel).getBytes(Charset.forName("UTF-8"));
    }

    // Merges two strings by alternating their characters; the first may be at most one longer.
    private static String interleave(String input1, String input2) {
        // For example, interleave("ace", "bd") gives "abcde"; a second string that is longer, or a
        // first string longer by two or more, throws.
        if (input1.length() - input2.length() < 0 || input1.length() - input2.length() > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder sb = new StringBuilder(input1.length() + input2.length());
        for (int i = 0; i < input1.length(); i++) {
            sb.append(input1.charAt(i));
            if (input2.length() > i) {
                sb.append(input2.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Passes oreoOrLater on to Transport.enqueueReport and returns the Task that completes when
     * the queued report is handled.
     */
    public Task send(ReportEnvelope report, boolean oreoOrLater) {
        return transport.enqueueReport(report, oreoOrLater).getTask();
    }
}
