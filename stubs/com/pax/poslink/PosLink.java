package com.pax.poslink;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PAX POSLink SDK's PosLink and the terminal behind it (a device, simulated here).
 * ProcessTrans answers the one request that is set: it approves a payment for its Amount plus
 * TipAmt (cents) with the card presented, and keeps its transactions by ECR reference, so that a
 * LOCALDETAILREPORT finds one, a VOID or ADJUST acts on the one named (terminal or host reference),
 * and a BATCHCLOSE settles them. What the terminal is given can be set on it: the card, the tip
 * the customer enters when asked, an approval limit (partial approval), a host code answered as
 * given (88888888 is demo mode), a number of busy answers (100003), and a number of requests that
 * get no answer (a communication failure: an error and no response).
 */
public class PosLink {
    public PaymentRequest PaymentRequest;
    public PaymentResponse PaymentResponse;
    public ManageRequest ManageRequest;
    public ManageResponse ManageResponse;
    public ReportRequest ReportRequest;
    public ReportResponse ReportResponse;
    public BatchRequest BatchRequest;
    public BatchResponse BatchResponse;

    public static String cardNumber = "4111111111111111";
    public static String cardExpiry = "1230";
    public static String cardName = "CARD HOLDER";
    public static long promptedTip = 0;
    public static long approvalLimit = Long.MAX_VALUE;
    public static String hostCode = "";
    public static int busy = 0;
    public static int unreachable = 0;
    /** What the terminal was asked and did, in order. */
    public static final List<String> events = new ArrayList<>();

    private static final String NOT_FOUND = "100023";
    /**
     * The transactions, tokens, reference counter and batch number are static, so every PosLink in
     * the process shares one simulated terminal and its records last until the process ends, where
     * a real terminal keeps them on the device.
     */
    private static final Map<String, Txn> byEcrRef = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static int lastRef = 0;
    private static int batch = 1;

    private final Context context;
    private CommSetting commSetting;

    private static class Txn {
        String type, ecrRef, ref, card, token;
        long requested, approved, tip;
        int batch;
        boolean voided, settled;
    }

    public PosLink(Context context) {
        this.context = context;
    }

    public String getAppDataFolder() {
        return context.getFilesDir().getAbsolutePath();
    }

    public void SetCommSetting(CommSetting commSetting) {
        this.commSetting = commSetting;
    }

    public CommSetting GetCommSetting() {
        return commSetting;
    }

    /**
     * Unlike the POSLink SDK, which sends the set request over the configured connection to a
     * terminal, this stub never connects: it only checks that a connection type is set and answers
     * in-process from its static state.
     */
    public ProcessTransResult ProcessTrans() {
        if (commSetting == null || commSetting.getType() == null) {
            return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "No connection settings");
        }
        if (unreachable > 0) {
            unreachable--;
            PaymentResponse = null;
            ManageResponse = null;
            ReportResponse = null;
            BatchResponse = null;
            say("no answer");
            return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "No answer");
        }
        if (PaymentRequest != null) {
            PaymentResponse = payment(PaymentRequest);
        } else if (ManageRequest != null) {
            ManageResponse = new ManageResponse();
            say("printed: " + ManageRequest.PrintData);
            ManageResponse.ResultCode = "000000";
            ManageResponse.ResultTxt = "OK";
        } else if (ReportRequest != null) {
            Txn txn = byEcrRef.get(ReportRequest.ECRRefNum);
            ReportResponse = answer(new ReportResponse(), txn == null ? NOT_FOUND : "000000", txn);
        } else if (BatchRequest != null) {
            int count = 0;
            for (Txn txn : byEcrRef.values()) {
                if (!txn.settled && !txn.voided) count++;
                txn.settled = true;
            }
            say("batch " + batch + " closed with " + count + " transactions");
            batch++;
            BatchResponse = new BatchResponse();
            BatchResponse.ResultCode = "000000";
            BatchResponse.ResultTxt = "OK";
        } else {
            return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "No request");
        }
        return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.OK, "");
    }

    private PaymentResponse payment(PaymentRequest request) {
        String type = Request.name(Request.TRANS_TYPES, request.TransType);
        if (busy > 0) {
            busy--;
            say(type + " " + request.ECRRefNum + ": busy");
            return answer(new PaymentResponse(), "100003", null);
        }
        if (type.equals("VOID") || type.equals("ADJUST")) {
            Txn txn = null;
            String hostRef = tag(request.ExtData, "HRefNum");
            for (Txn each : byEcrRef.values()) {
                if (each.ref.equals(request.OrigRefNum) || hostRef(each).equals(hostRef)) txn = each;
            }
            if (txn == null) {
                say(type + " " + request.ECRRefNum + ": not found");
                return answer(new PaymentResponse(), NOT_FOUND, null);
            }
            if (type.equals("VOID")) {
                txn.voided = true;
            } else {
                // The adjust amount is the new tip, or the new total where it is not below the base.
                long amount = cents(request.Amount);
                long base = txn.approved - txn.tip;
                txn.tip = amount >= base ? amount - base : amount;
                txn.approved = base + txn.tip;
            }
            say(type + " of " + txn.ecrRef + " (ref " + txn.ref + ")");
            return answer(new PaymentResponse(), "000000", txn);
        }
        long tip = cents(request.TipAmt) + (tag(request.ExtData, "TipRequest").equals("1") ? promptedTip : 0);
        long amount = cents(request.Amount) + tip;
        Txn old = byEcrRef.get(request.ECRRefNum);
        if (old != null && old.type.equals(type) && old.requested == amount) {
            say(type + " " + request.ECRRefNum + ": duplicate");
            return answer(new PaymentResponse(), "100011", old);
        }
        String token = tag(request.ExtData, "Token");
        String card = token.isEmpty() ? cardNumber : tokens.get(token);
        if (card == null) {
            say(type + " " + request.ECRRefNum + ": unknown token");
            return answer(new PaymentResponse(), NOT_FOUND, null);
        }
        Txn txn = new Txn();
        txn.type = type;
        txn.ecrRef = request.ECRRefNum;
        txn.ref = String.valueOf(++lastRef);
        txn.card = card;
        txn.requested = amount;
        txn.approved = Math.min(amount, approvalLimit);
        txn.tip = Math.min(tip, txn.approved);
        txn.batch = batch;
        if (!token.isEmpty() || tag(request.ExtData, "TokenRequest").equals("1")) {
            txn.token = "TK" + Integer.toHexString(card.hashCode());
            tokens.put(txn.token, card);
        }
        byEcrRef.put(txn.ecrRef, txn);
        say(type + " " + txn.ecrRef + ": " + amount + " cents, approved " + txn.approved + " (ref " + txn.ref + ")");
        return answer(new PaymentResponse(), "000000", txn);
    }

    private <T extends PaymentResponse> T answer(T response, String code, Txn txn) {
        response.ResultCode = code;
        response.ResultTxt = code.equals("000000") ? "OK" : code.equals("100011") ? "DUP TRANSACTION"
                : code.equals("100003") ? "BUSY" : "NOT FOUND";
        if (txn == null) return response;
        // Brand, host code and auth code are made up here, while a terminal reports them from the
        // card and the host: a first digit of 4, 5, 3 or 6 gives VISA, MASTERCARD, AMEX or
        // DISCOVER and any other digit an empty name, and ref 2 gives host code 00015838 and auth
        // code 209458.
        String brand = Request.name(Request.CARD_TYPES, "4536".indexOf(txn.card.charAt(0)) + 1);
        response.ApprovedAmount = String.valueOf(txn.approved);
        response.CardType = brand;
        response.HostCode = hostCode.isEmpty() ? String.format("%08d", Integer.parseInt(txn.ref) * 7919) : hostCode;
        response.BogusAccountNum = txn.card.substring(txn.card.length() - 4);
        response.RefNum = txn.ref;
        response.AuthCode = String.format("%06d", Integer.parseInt(txn.ref) * 104729 % 1000000);
        response.ExtData = "<TipAmount>" + txn.tip + "</TipAmount><BatchNum>" + txn.batch + "</BatchNum><HRef>"
                + hostRef(txn) + "</HRef><ExpDate>" + cardExpiry + "</ExpDate><PLNameOnCard>" + cardName
                + "</PLNameOnCard><APPLAB>" + brand + " CREDIT</APPLAB>"
                + (txn.token == null ? "" : "<Token>" + txn.token + "</Token>");
        return response;
    }

    private static String hostRef(Txn txn) {
        return "H" + txn.ref;
    }

    private static long cents(String amount) {
        return amount == null || amount.isEmpty() ? 0 : Long.parseLong(amount);
    }

    private static String tag(String data, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(data == null ? "" : data);
        return m.find() ? m.group(1) : "";
    }

    public static void say(String event) {
        events.add(event);
        System.out.println("[PAX] " + event);
    }
}
