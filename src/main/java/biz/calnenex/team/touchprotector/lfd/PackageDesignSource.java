/*
 * Serves designs from another app's resources: design names come from one array, titles from
 * another, and each name is loaded as a drawable and combined with the package name into a key.
 * All checks run in the constructor before any design is read, so a constructed instance has
 * already passed them. Names and titles are loaded lazily on first use and cached, and the count
 * is capped by the manifest's max_designs. Lookup failures come back as null, zero or a fallback
 * key from the DesignSource methods, or as PackageDesignException from the extra getters.
 */
package biz.calnenex.team.touchprotector.lfd;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import app.bridge.AndroidUtils;
import app.veldavan.DesignSource;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.android.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DesignSource backed by another installed app's resources. The package is accepted only if it
 * is not a system app and its manifest asset verifies against the certificate shipped in this app.
 * Type and version are also checked. When the package is not debuggable, its name and signing
 * certificate digest must match the manifest too.
 */
public class PackageDesignSource implements DesignSource {
    /**
     * Created with createPackageContext; its assets hold the signed manifest that readManifest
     * opens.
     */
    private Context context; // packaged app context
    private Resources resources; // packaged app resources
    private String packageName;

    /**
     * Taken from the manifest's max_designs; getCount returns at most this many.
     */
    private int maxDesigns;
    private List<String> designNames;
    private String[] titles;

    public PackageDesignSource(String packageName) throws PackageDesignException {
        this.init(packageName);
    }

    private void loadDesignNames() throws PackageDesignException {
        // Cached after the first successful load. A failed load leaves the field null, so the next
        // call tries again.
        if (designNames != null) return;

        // The array holds drawable references. Each one is turned into its entry name, which is
        // later looked up as a drawable and used in the design key.
        int id = resources.getIdentifier("epngjxvz_designs", "array", packageName);
        if (id == 0) throw new PackageDesignException("resource not found: %s", "images");

        TypedArray array = resources.obtainTypedArray(id);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            int resId = array.getResourceId(i, 0);
            String name = resources.getResourceEntryName(resId);
            list.add(name);
        }
        array.recycle();
        this.designNames = list;
    }

    private void loadTitles() throws PackageDesignException {
        if (titles != null) return;

        int id = resources.getIdentifier("epngjxvz_titles", "array", packageName);
        if (id == 0) throw new PackageDesignException("resource not found: %s", "images");
        titles = resources.getStringArray(id);
    }

    private Drawable loadDrawable(String resName) throws PackageDesignException {
        int id = resources.getIdentifier(resName, "drawable", packageName);
        if (id == 0) throw new PackageDesignException("resource not found: %s", resName);

        // mutate gives this drawable its own state, so changing it does not affect other drawables
        // made from the same resource.
        return resources.getDrawable(id).mutate();
    }

    private String getResourceString(String resName) throws PackageDesignException {
        int id = resources.getIdentifier(resName, "string", packageName);
        if (id == 0) throw new PackageDesignException("resource not found: %s", resName);

        return resources.getString(id);
    }

    private void init(String packageName) throws PackageDesignException {
        try {
            this.packageName = packageName;

            Context ctx = AppContext.getInstance();
            // GET_SIGNATURES fills packageInfo.signatures, which the digest check below uses.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(this.packageName, PackageManager.GET_SIGNATURES);

            // denies system package
            if (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM))
                throw new PackageDesignException("system package: %s", this.packageName);

            // gets package context/resource
            context = ctx.createPackageContext(packageName, 0);
            // Resources must be set before readManifest, which reads assets through the same
            // package context.
            resources = context.getResources();

            // read & verify mennifest
            JSONObject json = readManifest();
            String type = json.getString("type");
            if (!"epngjxvz".equals(type)) throw new PackageDesignException("invalid type: %s", type);
            int version = json.getInt("version");
            // Only version 1 or lower is accepted. A newer manifest opens this app's store listing
            // and then fails.
            if (1 < version) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=biz.calnenex.team.touchprotector"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getInstance().startActivity(i);
                throw new PackageDesignException("invalid version: %d", version);
            }
            // Debuggable packages skip the name and certificate checks, so for them only the
            // signed manifest ties them to this app.
            if (0 == (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                String manifestPackageName = json.getString("package_name");
                if (!this.packageName.equals(manifestPackageName))
                    throw new PackageDesignException("invalid package_name: %s", manifestPackageName);
                if (packageInfo.signatures.length != 1)
                    throw new PackageDesignException("multiple signatures: %s", manifestPackageName);
                // The single signing certificate's bytes are hashed with SHA-256 and hex-encoded
                // by AndroidUtils.toHex. The 64-character result must equal the manifest's
                // x509_sha256 string exactly.
                MessageDigest md = MessageDigest.getInstance("SHA256");
                byte[] digest = md.digest(packageInfo.signatures[0].toByteArray());
                String digestStr = AndroidUtils.toHex(digest);
                if (!json.getString("x509_sha256").equals(digestStr)) throw new PackageDesignException("signature unmatched: %s", manifestPackageName);
            }

            // Read only after all checks pass.
            maxDesigns = json.getInt("max_designs");
        }
        catch (
                PackageManager.NameNotFoundException
                |IOException
                |JSONException
                |CertificateException
                |NoSuchAlgorithmException
                |SignatureException
                |InvalidKeyException
                |Resources.NotFoundException e) {
            // The listed checked exceptions become one PackageDesignException naming the package.
            // A PackageDesignException thrown inside passes through unchanged, because it is not
            // in the list.
            throw new PackageDesignException("init failed: %s", this.packageName);
        }
    }

    private JSONObject readManifest() throws PackageDesignException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException, JSONException {
        InputStream in = null;
        try {
            in = context.getAssets().open("epngjxvz"); // open signature

            // Two consecutive reads from one stream: the first, with 256 bytes requested, is the
            // signature, and the second, limited to 16 * 1024 bytes, is the manifest body.
            byte[] signature = IoUtils.readFully(in, 256);
            byte[] bytes = IoUtils.readFully(in, 16 * 1024); // read manifest

            // Verification comes before parsing, so JSON text that fails the signature check is
            // never read.
            verifySignature(bytes, signature);

            String json = new String(bytes, "UTF-8");
            return new JSONObject(json);
        }
        finally {
            IoUtils.closeQuietly(in);
        }
    }

    private void verifySignature(byte[] bytes, byte[] signature)
            throws PackageDesignException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {

        InputStream in = null;
        try {
            in = AppContext.getInstance().getAssets().open("epngjxvz.cer");
            X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
            PublicKey key = cert.getPublicKey();

            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(bytes);

            // A false result from verify becomes a PackageDesignException, which init lets pass
            // unchanged.
            if (!verifier.verify(signature)) {
                throw new PackageDesignException("invalid signature");
            }
        }
        finally {
            IoUtils.closeQuietly(in);
        }
    }

    @Override
    public String getKey(int position) {
        try {
            String design = this.getDesignName(position);
            // Example: package com.example.designs with design entry frame_a gives the key
            // "com.example.designs:frame_a".
            return this.packageName + ':' + design;
        }
        catch (PackageDesignException e) {
            // When the design list cannot be loaded, the key falls back to "preset:1".
            return "preset:1";
        }
    }

    @Override
    public Drawable getThumbnail(int position) {
        try {
            String name = this.getDesignName(position);
            return loadDrawable(name);
        }
        catch (PackageDesignException e) {
            // Null when the design names or the named drawable cannot be found.
            return null;
        }
    }

    @Override
    public String getTitle(int position) {
        try {
            this.loadTitles();
            return titles[position];
        }
        catch (PackageDesignException e) {
            // Null when the titles array is missing. Titles are indexed by the same position as
            // the design names.
            return null;
        }
    }

    public String getDesignName(int position) throws PackageDesignException {
        this.loadDesignNames();
        return this.designNames.get(position);
    }

    @Override
    public int getCount() {
        try {
            this.loadDesignNames();
            // Example: 12 array entries with max_designs 8 gives 8. A missing array gives 0.
            return Math.min(this.designNames.size(), maxDesigns);
        }
        catch (PackageDesignException e) {
            return 0;
        }
    }

    public Drawable getIconDrawable() throws PackageDesignException {
        return this.loadDrawable("epngjxvz_icon");
    }

    public int indexOfDesign(String design) throws PackageDesignException {
        this.loadDesignNames();
        // Returns -1 when the name is not in the list.
        return this.designNames.indexOf(design);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProvider() throws PackageDesignException {
        return this.getResourceString("epngjxvz_provider");
    }

    public String getSummary() throws PackageDesignException {
        return this.getResourceString("epngjxvz_summary");
    }

    public String getTitle() throws PackageDesignException {
        return this.getResourceString("epngjxvz_title");
    }

    /**
     * A non-static inner class with private constructors, so only code in PackageDesignSource
     * creates it.
     */
    public class PackageDesignException extends Exception {
        private PackageDesignException(String message) {
            super(message);
        }

        private PackageDesignException(String message, Object... args) {
            // The message is a String.format pattern filled from args; for example "resource not
            // found: %s" with "icon" gives "resource not found: icon".
            super(String.format(message, args));
        }
    }
}
