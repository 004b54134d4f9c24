/*
 * Shows the result of a miles redemption: a message, an optional certificate image and a button
 * that fetches the certificate as a PDF. Values are passed in through the setters before the view
 * is built, and results come back through the CertificateListener callbacks registered on the
 * CertificateManager in onAttach. Pressing the button shows a progress dialog and asks the manager
 * for the PDF. onPdfCertificateLoaded dismisses the dialog, writes the bytes into the public
 * Downloads folder, opens a PDF viewer and closes the host activity. When showImage is set, the
 * image is requested during onCreateView and drawn by onImageCertificateLoaded.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.manager.CertificateManager;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.utils.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RedemptionSuccessFragment extends Fragment implements
		CertificateManager.CertificateListener {

	private CertificateManager certificateManager;
	private ProgressDialog progressDialog;
	private ImageView showcardImageView;
	private TextView lastUpdateTextView, messageTextView;
	private Button downloadReceiptButton;
	private View loadinglayout;
	private Animation rotate;
	private Session session;
	private static RedemptionSuccessFragment instance;
	private String certId, message;

	/**
	 * Read only in onCreateView, so it must be set before the view is created for the image
	 * request to be sent.
	 */
	private boolean showImage = false;

	/**
	 * Returns one shared instance until that instance is destroyed, so setter values carry over
	 * between uses unless they are set again.
	 */
	public static RedemptionSuccessFragment newInstance() {
		if (instance == null) {
			instance = new RedemptionSuccessFragment();
		}
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registers this fragment for certificate callbacks, and onDetach sets the listener back
		// to null; the dialog created next is the one onPdfCertificateLoaded dismisses.
		certificateManager = CertificateManager.getInstance(activity);
		certificateManager.setCertificateListener(this);
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(getString(R.string.dialog_print_voucher));

	}

	@Override
	public void onDetach() {
		super.onDetach();
		certificateManager.setCertificateListener(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared instance only when it is this one, so destroying an older fragment
		// does not drop a newer instance that newInstance has since created.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_miles_redeem_success,
				null);
		showcardImageView = (ImageView) view.findViewById(R.id.voucher_imageview);
		ImageView planeImageView = (ImageView) view
				.findViewById(R.id.iv_plane);
		messageTextView = (TextView) view.findViewById(R.id.message_textview);
		downloadReceiptButton = (Button) view.findViewById(R.id.download_receipt_button);
		loadinglayout = view.findViewById(R.id.layoutLoading);
		loadinglayout.setVisibility(View.GONE);
		lastUpdateTextView = (TextView) view
				.findViewById(R.id.lastupdate_textview);
		// The message is copied into the view only here, so calling setMessage after the view
		// exists does not change the text.
		messageTextView.setText(message);

		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		planeImageView.setAnimation(rotate);
		
		// certId must already be set here, since it is passed straight into the image request.
		if(showImage)
			certificateManager.imageCertificate(certId);
		
		downloadReceiptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog stays up until onPdfCertificateLoaded dismisses it.
				progressDialog.show();
				certificateManager.printCertificate(certId);				
			}
		});
		
		return view;
	}

	private void addShowCardClickListener() {
		showcardImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent registerIntent = new Intent(getActivity(),
						ShowCardFullScreenActivity.class);
				String url = new StringBuilder(String.valueOf(CommonUtils
						.getBaseDirectory(getActivity()))).append(
						CommonUtils
								.extractFilenameFromImgUrl(GAMobileSettings
										.getInstance().imagecardUrl))
						.toString();
				registerIntent.putExtra("img-url", url);
				startActivity(registerIntent);

			}
		});

	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Logger.log("onHiddenChanged");

	}

	@SuppressWarnings("deprecation")
	@Override
	@TargetApi(11)
	public void onPdfCertificateLoaded(String certId, byte[] pdfData) {
		progressDialog.dismiss();
		byte[] bytes = pdfData;
		// Saved to the public Downloads folder, then handed to a PDF viewer
		File downloadDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// For certId A123 the target is Downloads/A123.pdf, and an existing file of that name is
		// overwritten.
		File file = new File(downloadDir + File.separator + certId + ".pdf");
		try {
			// Refuses any certId that resolves outside Downloads, such as one containing ../, and
			// returns without writing. The trailing separator keeps a sibling such as
			// Downloads2/x.pdf from passing the prefix test. The progress dialog is already
			// dismissed at this point.
			if (!file.getCanonicalPath().startsWith(
					downloadDir.getCanonicalPath() + File.separator)) {
				return;
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bytes);
				fos.flush();
			} finally {
				// Closing in finally releases the stream even when write or flush throws; that
				// IOException then reaches the outer catch, and no viewer is opened.
				fos.close();
			}

			Uri path = Uri.fromFile(file);
			Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
			pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pdfOpenintent.setDataAndType(path, "application/pdf");
			try {
				startActivity(pdfOpenintent);
				// Once a viewer starts, the back stack is popped and the host activity is
				// finished. If no app handles application/pdf, the file stays saved and the screen
				// stays open.
				getFragmentManager().popBackStack();
				getActivity().finish();
			} catch (ActivityNotFoundException e) {

			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onImageCertificateLoaded(String certId, byte[] imageData) {
		// decodeByteArray returns null for data it cannot decode, which leaves the image view
		// empty.
		Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0,
				imageData.length);
		showcardImageView.setImageBitmap(bm);
	}

	public String getCertId() {
		return certId;
	}


	public void setCertId(String certId) {
		this.certId = certId;
	}

	public boolean isShowImage() {
		return showImage;
	}


	public void setShowImage(boolean showImage) {
		this.showImage = showImage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	

}
