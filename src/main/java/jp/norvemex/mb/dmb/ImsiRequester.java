/*
 * Builds the XML body for an IMSI lookup and starts the request that sends it. buildImsiRequestXml
 * wraps a hashed phone number in a request document and serializes it. startImsiRequest passes
 * that XML to a new ImsiRetryRequest. After a reply, ImsiRetryRequest reads httpStatus and
 * resultCode to choose between a resend dialog and onRequestComplete.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.util.Log;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ImsiRequester {

	/**
	 * Checked together with resultCode: status 200 with result 0 leads ImsiRetryRequest to call
	 * onRequestComplete.
	 */
	int httpStatus = 0;

	/**
	 * A value of -2 makes ImsiRetryRequest show a dialog that offers to resend.
	 */
	int resultCode = 0;

	/**
	 * Both fields start as the same activity. ImsiDialogClickListener uses contextActivity to read
	 * the agreement flag and to change screens.
	 */
	Activity activity, contextActivity;

	public ImsiRequester(Activity activity) {
		this.activity = activity;
		this.contextActivity = activity;
	}

	/***
	 * IMSI取得リクエストのXMLを作成する
	 *
	 * @param phoneNumber 電話番号
	 * @return ＸＭＬ文字列（作成できない場合はnull）
	 */
	public static String buildImsiRequestXml( String phoneNumber ) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// Only the hashed number is written into the XML, never the raw phone number.
		String hash = SessionHelper.hashMsisdn(phoneNumber);

		DocumentBuilder builder;
		try {
			builder =
					factory.newDocumentBuilder();
		} catch (Exception ex) {
			ex.printStackTrace();

			// Returns null only when no parser can be created; a transform failure further down
			// still returns whatever the writer holds.
			return null;
		}

		Document doc = builder.newDocument();
		// The resulting shape is request, holding operation with text getimsirequest, then
		// getimsirequest holding serviceid GetIMSI and hash.
		Element rootElement = doc.createElement("request");
		doc.appendChild(rootElement);

		//<operation>
		Element operationElement = doc.createElement("operation");
		//<operation>の値は、固定値で"getimsirequest"
		Text operationText = doc.createTextNode("getimsirequest");
		operationElement.appendChild(operationText);
		rootElement.appendChild(operationElement);

		//<getimsirequest>配下の設定
		Element getimsirequestElement = doc.createElement("getimsirequest");

		Element servicceElement = doc.createElement("serviceid");
		Text servicceText = doc.createTextNode("GetIMSI");
		servicceElement.appendChild(servicceText);
		getimsirequestElement.appendChild(servicceElement);

		Element hashElement = doc.createElement("hash");
		Text hashText = doc.createTextNode(hash);
		hashElement.appendChild(hashText);
		getimsirequestElement.appendChild(hashElement);

		rootElement.appendChild(getimsirequestElement);

		StringWriter writer = new StringWriter();
		Transformer mTransformer;

		try {
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			mTransformer = tfFactory.newTransformer();

			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(writer);
			mTransformer.transform(source, result);
		} catch (TransformerException ex) {
			ex.printStackTrace();
		}

		String requestStr = writer.toString();
		Log.d( "postIMSI", String.format("XML", requestStr));

		return requestStr;
	}

	public void onRequestComplete() {
		// Throwing null raises a NullPointerException; ImsiTransitionHandler overrides this
		// method.
		throw null;
	}

	/**
	 * @brief IMSI利用HTTP通信の開始処理
	 * IMSI利用 HTTP通信ｸﾗｽを生成し、送信を開始する。
	 * @param[in] requestXml 送信するXMLの文字列
	 */
	public final void startImsiRequest(String requestXml) {
		// The XML goes both to the constructor, which keeps it for a resend, and to startRequest
		// for this send.
		new ImsiRetryRequest
			( this, activity, 
				activity.
					getString(R.string.dmb_dialog_title_request_imsi),
				activity.
					getString(R.string.dmb_dialog_report_in_progress), requestXml).startRequest( requestXml );
	}

}
