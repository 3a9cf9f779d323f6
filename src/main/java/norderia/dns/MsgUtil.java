/*
 * Static helpers that build, edit and send DNS messages for a DnsQuery, plus checks that read a
 * reply's sections. The answer builders and the NXDOMAIN, REFUSED and forwarding senders all write
 * into the query's own message (dq.message). So calling two of them on one query stacks their
 * records in a single reply. sendReply adjusts the header and sends the wire form to the client
 * through dq.socket. jsonToMessage fills a message from a JSON reply with Status, AD, CD, Answer,
 * Authority and Additional fields. The config, read once at class load, decides whether OPT
 * records are stripped before sending.
 */
package norderia.dns;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import norderia.AppConfig;
import norderia.DnsQuery;
import norderia.net.SysUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class MsgUtil {
	private static AppConfig config = null;

	static {
		config = AppConfig.getInstance();
	}

	/**
	 * Clears all four sections and keeps only the header. The question record q is put back only
	 * for SERVFAIL, so q may be null for other codes, as buildFormErrResponse passes.
	 */
	public static byte[] buildResponse(Header header, int rcode, Record q) {
		Message msg = new Message();
		msg.setHeader(header);

		for (int d = 0; d < 4; d++) {
			msg.removeAllRecords(d);
		}

		if (rcode == Rcode.SERVFAIL) {
			msg.addRecord(q, Section.QUESTION);
		}

		header.setRcode(rcode);

		return msg.toWire();
	}

	/**
	 * Only the header is parsed from the raw request. If even that fails, the result is null.
	 */
	public static byte[] buildFormErrResponse(byte[] c) {
		Header header = null;
		try {
			header = new Header(c);
		}
		catch (Exception e) {
			return null;
		}
		return buildResponse(header, Rcode.FORMERR, null);
	}

	/**
	 * A send failure is printed, not thrown.
	 */
	public static void sendPacket(DnsQuery dq, byte[] reply) {
		DatagramPacket sendPkt = new DatagramPacket(reply, reply.length,
				dq.clientAddress.getAddress(), dq.clientAddress.getPort());

		try {
			dq.socket.send(sendPkt);
		}
		catch (Exception e) {
			System.out.println("MUsB, " + e.toString());
		}
	}

	/**
	 * Removes additional-section records of type OPT whose text mentions payload, that is, the
	 * EDNS pseudo-records.
	 */
	private static void stripOptRecords(Message msg) {
		Record[] auxRs = msg.getSectionArray(Section.ADDITIONAL);
		for (Record auxR : auxRs) {
			if (auxR.getType() == Type.OPT && auxR.toString().contains("payload")) {
				msg.removeRecord(auxR, Section.ADDITIONAL);
			}
		}
	}

	/**
	 * A null message yields a FORMERR reply built from the raw request bytes. Otherwise RA is set
	 * whenever the client asked for recursion with RD.
	 */
	public static void sendReply(DnsQuery dq, Message msg) {
		byte[] reply = null;
		if (null == msg) {
			reply = buildFormErrResponse(dq.rawData);
		}
		else {
			if (config.removePseudoSection) {
				stripOptRecords(msg);
			}

			Header header = msg.getHeader();

			if (header.getFlag(Flags.RD)) {
				header.setFlag(Flags.RA);
			}
			reply = msg.toWire();
		}

		sendPacket(dq, reply);
	}

	/**
	 * Replaces each answer whose TTL exceeds cap with a copy that carries cap. For example, with
	 * cap 300, a TTL of 3600 becomes 300 and 60 stays. Replacements are appended, so order within
	 * the section can change. The loop walks an array taken beforehand. If rebuilding fails, the
	 * catch adds the original record back.
	 */
	public static void capTtl(Message msg, int cap) {
		Record[] answers = msg.getSectionArray(Section.ANSWER);
		for (Record record : answers) {
			try {
				if (record.getTTL() > cap) {
					msg.removeRecord(record, Section.ANSWER);
					msg.addRecord(Record.newRecord(record.getName(), record.getType(), record.getDClass(), cap,
							record.rdataToWireCanonical()), Section.ANSWER);
				}
			}
			catch (Exception e) {
				System.out.println("MUmT, " + e.toString());
				msg.addRecord(record, Section.ANSWER);

			}
		}
	}

	/**
	 * Adds two TXT answers for the question name: the given text with the given ttl, and a fixed
	 * second one with TTL 0. Also marks the reply authoritative. If the message has no question,
	 * the resulting exception gives null.
	 */
	public static Message addTxtAnswer(DnsQuery dq, String message, int ttl) {
		Message msg = dq.message;

		try {
			Record query = msg.getQuestion();
			Record txtRecord = new TXTRecord(query.getName(),
					DClass.IN,
					ttl, message);
			TXTRecord txtR = new TXTRecord(query.getName(), DClass.IN, 0, "data..");

			msg.addRecord(txtRecord, Section.ANSWER);
			msg.addRecord(txtR, Section.ANSWER);

			msg.getHeader().setRcode(Rcode.NOERROR);
			msg.getHeader().setFlag(Flags.QR);
			msg.getHeader().setFlag(Flags.AA);
		}
		catch (Exception e) {
			return null;
		}

		return msg;
	}

	public static Message addAaaaAnswer(DnsQuery dq, String aaaa, int ttl) {
		return addAaaaAnswers(dq, new String[] { aaaa }, ttl);
	}

	/**
	 * Each string is parsed as AAAA data with the question name as origin. One bad address returns
	 * null, but records added before it stay in dq.message.
	 */
	public static Message addAaaaAnswers(DnsQuery dq, String[] ips, int ttl) {
		Message msg = dq.message;

		try {
			Record query = msg.getQuestion();

			for (String ip : ips) {
				Record aaaaRecord = Record.fromString(query.getName(), Type.AAAA, DClass.IN,
						ttl, ip, query.getName());
				msg.addRecord(aaaaRecord, Section.ANSWER);
			}
			msg.getHeader().setRcode(Rcode.NOERROR);
			msg.getHeader().setFlag(Flags.QR);
		}
		catch (Exception e) {
			System.out.println("MUgRMI, " + e.toString());
			return null;
		}

		return msg;
	}

	public static Message addAAnswer(DnsQuery dq, String ip, int ttl) {
		return addAAnswers(dq, new String[] { ip }, ttl);
	}

	/**
	 * Same as the AAAA version, except that errors are not printed.
	 */
	public static Message addAAnswers(DnsQuery dq, String[] ips, int ttl) {
		Message msg = dq.message;

		try {
			Record query = msg.getQuestion();

			for (String ip : ips) {
				Record aRecord = Record.fromString(query.getName(), Type.A, DClass.IN,
						ttl, ip, query.getName());
				msg.addRecord(aRecord, Section.ANSWER);
			}
			msg.getHeader().setRcode(Rcode.NOERROR);
			msg.getHeader().setFlag(Flags.QR);
		}
		catch (Exception e) {
			return null;
		}

		return msg;
	}

	/**
	 * Any records already added to the message are sent along with NXDOMAIN.
	 */
	public static void sendNxDomain(DnsQuery dq) {
		Message msg = dq.message;

		try {
			msg.getHeader().setRcode(Rcode.NXDOMAIN);
			msg.getHeader().setFlag(Flags.QR);
			sendReply(dq, msg);
		}
		catch (Exception e) {
		}
	}

	public static boolean hasAnswer(Message msg) {
		if (msg == null) return false;

		try {
			Record[] answers = msg.getSectionArray(Section.ANSWER);
			if (answers != null && answers.length > 0) return true;
		}
		catch (Exception e) {
			System.out.println("MUhA, " + e.toString());
		}

		return false;
	}

	/**
	 * True if the answer, authority or additional section holds any record.
	 */
	public static boolean hasAnyRecord(Message msg) {
		if (msg == null) return false;

		try {
			Record[] answers = msg.getSectionArray(Section.ANSWER);
			Record[] authorities = msg.getSectionArray(Section.AUTHORITY);
			Record[] additionals = msg.getSectionArray(Section.ADDITIONAL);
			if (answers != null && answers.length > 0) return true;
			if (authorities != null && authorities.length > 0) return true;
			if (additionals != null && additionals.length > 0) return true;
		}
		catch (Exception e) {
			System.out.println("MUhR, " + e.toString());
		}

		return false;
	}

	/**
	 * Only A records contribute, in answer order. CNAME and AAAA are skipped, and an empty list
	 * means none were found.
	 */
	public static List<String> getAnswerIps(Message msg) {
		List<String> answers = new ArrayList<>();
		if (msg == null) return answers;

		try {
			Record[] answerRecords = msg.getSectionArray(Section.ANSWER);
			if (answerRecords == null || answerRecords.length == 0) { return answers; }

			for (Record rcd : answerRecords) {
				if (rcd.getType() == Type.A) {
					answers.add(((ARecord) rcd).getAddress().getHostAddress());
				}
			}
		}
		catch (Exception e) {
			System.out.println("MUgAIA, " + e.toString());
		}

		return answers;
	}

	/**
	 * Appending the root dot makes the name absolute. Returns null if the name cannot be parsed.
	 */
	public static Message buildQuery(String domain) {
		Message query = null;

		try {
			Name fullName = new Name(domain + '.');
			Record record = Record.newRecord(fullName, Type.A, DClass.IN);
			query = Message.newQuery(record);
		}
		catch (Exception e) {
			System.out.println("MUnQ, " + e.toString());
		}

		return query;
	}

	/**
	 * Nothing is sent when the answer cannot be built.
	 */
	public static void sendAAnswer(DnsQuery dq, String ip, int ttl) {
		Message msg = addAAnswer(dq, ip, ttl);
		if (msg != null) {
			sendReply(dq, msg);
		}
	}

	/**
	 * Copies only the upstream answer section into the client's message. It replies NOERROR
	 * regardless of the upstream code and drops the authority and additional records.
	 */
	public static void forwardAnswers(DnsQuery dq, Message reply) {
		Message msg = dq.message;

		try {
			Record[] answers = reply.getSectionArray(Section.ANSWER);
			for (Record answer : answers) {
				msg.addRecord(answer, Section.ANSWER);
			}

			msg.getHeader().setRcode(Rcode.NOERROR);
			msg.getHeader().setFlag(Flags.QR);

			sendReply(dq, msg);
		}
		catch (Exception e) {
			System.out.println("MUaEM, " + e.toString());
		}
	}

	public static void sendRefused(DnsQuery dq) {
		Message msg = dq.message;

		try {
			msg.getHeader().setRcode(Rcode.REFUSED);
			msg.getHeader().setFlag(Flags.QR);
			sendReply(dq, msg);
		}
		catch (Exception e) {
		}
	}

	public static boolean hasCnameRecord(Message msg) {
		if (msg == null) return false;

		try {
			Record[] records = msg.getSectionArray(Section.ANSWER);
			if (records == null) { return false; }

			for (Record rcd : records) {
				if (rcd.getType() == Type.CNAME) { return true; }
			}
		}
		catch (Exception e) {
			System.out.println("MUhCR, " + e.toString());
		}

		return false;
	}

	/**
	 * The first record seeds the minimum whatever its type; later records count only if they are A
	 * or CNAME. For example, [TXT 30, A 300, CNAME 120] gives 30. Null or empty input gives 0.
	 */
	public static int minTtl(Record[] records) {
		if (records == null || records.length == 0) { return 0; }
		int min = (int) records[0].getTTL();
		for (int i = 1; i < records.length; i++) {
			if (records[i].getType() == Type.A || records[i].getType() == Type.CNAME) {
				int x = (int) records[i].getTTL();
				if (x < min) {
					min = x;
				}
			}
		}
		return min;
	}

	public static boolean hasARecord(Message msg) {
		if (msg == null) return false;

		try {
			Record[] records = msg.getSectionArray(Section.ANSWER);
			if (records == null) { return false; }

			for (Record rcd : records) {
				if (rcd.getType() == Type.A) { return true; }
			}
		}
		catch (Exception e) {
			System.out.println("MUhAR, " + e.toString());
		}

		return false;
	}

	/**
	 * A missing field defaults to an empty name, type 0, TTL 0 or empty data. TXT data is kept as
	 * one string, not parsed. OPT yields null so callers skip it. Other types are parsed from text
	 * with the name as origin. The long casts rely on json-simple parsing whole numbers as Long.
	 */
	public static Record jsonToRecord(JSONObject jsonObject) {
		String name = "";
		Object domainName = jsonObject.get("name");
		if (domainName != null) {
			name = (String) domainName;
			if (!name.endsWith(".")) {
				name = name + ".";
			}
		}

		long type = 0;
		Object typeObj = jsonObject.get("type");
		if (typeObj != null) {
			type = (long) typeObj;
		}

		// It may not have this field
		long ttl = 0;
		Object ttlObj = jsonObject.get("TTL");
		if (ttlObj != null) {
			ttl = (long) ttlObj;
		}

		String data = "";
		Object dataObj = jsonObject.get("data");
		if (dataObj != null) {
			data = (String) dataObj;
		}

		try {
			if (type == Type.TXT) {
				return new TXTRecord(new Name(name), DClass.IN, ttl, data);
			}
			else if (type == Type.OPT) { // OPT record is not added
				return null;
			}
			else {
				return Record.fromString(new Name(name), (int) type, DClass.IN, ttl, data, new Name(name));
			}
		}
		catch (Exception e) {
			System.out.println("MsgUtil.JsonToRecord, " + e.toString());
			return null;
		}
	}

	/**
	 * Fills replyMsg if it is given, otherwise dq.message; with neither, returns null. Status
	 * becomes the rcode, RD and RA are always set, and AD and CD are copied when true. Records are
	 * appended to whatever the message already holds. A parse error, or a missing Status, AD or CD
	 * field, gives null, though header flags set before the failure remain.
	 */
	public static Message jsonToMessage(String json, DnsQuery dq, Message replyMsg) {
		Message msg = null;
		if (replyMsg != null) {
			msg = replyMsg;
		}
		else if (dq != null) {
			msg = dq.message;
		}
		else {
			return null;
		}

		try {
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject) parser.parse(json);

			// Header
			Header resHeader = msg.getHeader();
			resHeader.setFlag(Flags.QR);

			resHeader.setRcode(SysUtil.toInt(jsonObject.get("Status").toString()));

			// We recur
			resHeader.setFlag(Flags.RD);
			resHeader.setFlag(Flags.RA);

			// AD - validated by the server
			if (SysUtil.toBoolean(jsonObject.get("AD").toString())) {
				resHeader.setFlag(Flags.AD);
			}

			// CD - If true, client is meant to do DNSSEC validation, Resolver
			// should not.
			if (SysUtil.toBoolean(jsonObject.get("CD").toString())) {
				resHeader.setFlag(Flags.CD);
			}

			msg.setHeader(resHeader);

			// Answer
			JSONArray answers = (JSONArray) jsonObject.get("Answer");
			for (int i = 0; answers != null && i < answers.size(); i++) {
				Record aRecord = jsonToRecord((JSONObject) answers.get(i));
				if (aRecord != null) {
					msg.addRecord(aRecord, Section.ANSWER);
				}
			}

			// Authority
			JSONArray authority = (JSONArray) jsonObject.get("Authority");
			for (int i = 0; authority != null && i < authority.size(); i++) {
				Record aRecord = jsonToRecord((JSONObject) authority.get(i));
				if (aRecord != null) {
					msg.addRecord(aRecord, Section.AUTHORITY);
				}
			}

			// Additional
			JSONArray additional = (JSONArray) jsonObject.get("Additional");
			for (int i = 0; additional != null && i < additional.size(); i++) {
				Record aRecord = jsonToRecord((JSONObject) additional.get(i));
				if (aRecord != null) {
					msg.addRecord(aRecord, Section.ADDITIONAL);
				}
			}

			return msg;

		}
		catch (Exception e) {
			System.out.println("MsgUtil.JsonToMsg, " + e.toString());
		}

		return null;
	}

	/**
	 * Always fills the query's own message.
	 */
	public static Message jsonToReply(String json, DnsQuery dq) {
		return jsonToMessage(json, dq, null);
	}
}
