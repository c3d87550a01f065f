/*
 * Holds the photo print order a user is building. The order is a Vector of CartItem photos; each
 * photo has per-size quantities, finishes and crops, plus per-product upsell quantities and crops.
 * Alongside the photos it keeps the shipping address, promo codes, address-validation data and
 * upsell choices. CartHolder lazily creates one Cart per CartType, and getInstance returns the one
 * picked by setCurrentCartType; several CartItem setters save themselves through that current
 * cart. Each item is mirrored to a JSON file in a folder named by the current cart GUID, while
 * cart-level settings go to AppPreferences keys and FileStorage files; restoreCartGUID reloads
 * them and refreshCartGUID starts a new GUID and clears them. toJSONFilePath writes the whole
 * order as a gzip-compressed JSON file for submission, and Cart and CartItem can both travel
 * through a Parcel.
 */
package com.alnoro.freeprints;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.AddressFields.AddressField;
import com.alnoro.freeprints.SizeTypeController.SizeTypeDescription;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.facedetection.FPFaceResult;
import com.alnoro.freeprints.facedetection.FaceDetectionManager;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.model.FPFace;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.CartChangeTracker.CartChangeReason;
import com.alnoro.freeprints.tools.CartChangeTracker.MarketCollectScreen;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.FileStorage;
import com.alnoro.freeprints.tools.JsonFileUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.PromoOverlayLog;
import com.alnoro.freeprints.workflow.pages.edit.FrameEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.BitmapSize;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.ImageMeta;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardSummary;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.UpsellSource;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellProduct;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellType;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalCaption;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItem;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItem;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowCaption;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItem;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppressing NewApi for the whole class means lint reports no API-level warnings for any call
 * made inside Cart or its nested types.
 */
@SuppressLint("NewApi")
public class Cart implements Parcelable
{
  /**
   * One photo in the cart. Print counts sit in quantities keyed by size name, with matching finish
   * and crop entries in sizeFinishMap and editInfos. Upsell product counts and crops sit in
   * frameUpsellQuantities and frameEditInfos, keyed by product id. Each constructor creates every
   * map before anything else, so later puts never meet a null map.
   */
  public static class CartItem implements Parcelable
  {
    /**
     * Relative tolerance used by isSquare: a width/height ratio from 0.9 to 1.1 counts as square.
     */
    private static float squareTolerance;
    static 
    {
      squareTolerance = 0.1F;
    }

    /**
     * Blank item with empty strings, Local source and zero dimensions; the add methods on Cart
     * fill its fields directly afterwards. createdTime is stamped with the current time, and
     * lastModified ends at 0 because it is set a second time at the end.
     */
    public CartItem()
    {
      // -1 means no orientation is known; toJSONFilePath only sends client_ori when the value is 0
      // or more.
      clientOrientation = -1;
      quantities = new HashMap<String, Integer>();
      sizeFinishMap = new HashMap<String, String>();
      editInfos = new HashMap<String, ImageMeta>();
      alertShownMap = new HashMap<String, Boolean>();
      justForUpsell = false;
      frameUpsellQuantities = new HashMap<String, Integer>();      
      frameEditInfos = new HashMap<String, ImageMeta>();      
      
      eyeCenterX = -1;
      eyeCenterY = -1;
      lastModified = System.currentTimeMillis();
      extraFlags = 0;

      itemID = "";
      uri = "";
      uriFallBack = "";
      preview = "";
      source = Source.Local;
      cartIdx = "";
      photoId = "";
      albumName = "";
      itemName = "";

      imageWidth = 0;
      imageHeight = 0;
      imageSize = null;
      imageCheckSum = null;
      forcePaid = 0;
      createdTime = System.currentTimeMillis();
      lastModified = 0;
      totalFace = null;
      faces = null;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A change to either method
     * must be mirrored in the other, or every later field is read out of place. If a read throws,
     * the stack trace is printed and the item keeps the fields read so far, with the defaults set
     * above for the rest.
     */
    private CartItem(Parcel source)
    {
      clientOrientation = -1;
      quantities = new HashMap<String, Integer>();
      sizeFinishMap = new HashMap<String, String>();
      editInfos = new HashMap<String, ImageMeta>();
      alertShownMap = new HashMap<String, Boolean>();
      justForUpsell = false;
      frameUpsellQuantities = new HashMap<String, Integer>();      
      frameEditInfos = new HashMap<String, ImageMeta>();          
      
      eyeCenterX = -1;
      eyeCenterY = -1;
      lastModified = System.currentTimeMillis();      
      extraFlags = 0;
      
      try
      {
        itemID = source.readString();

        uri = source.readString();
        uriFallBack = source.readString();
        preview = source.readString();    
        selectedPhoto = (PhotoUploadInfo)source.readSerializable();

        extraInfo = source.readString();      
        lastSelectSize = source.readString();
        int sourceIdx = source.readInt();
        // writeToParcel stores -1 for a null source and the enum ordinal otherwise. This line
        // restores null or indexes Source.values(), so the result depends on the declaration order
        // of Source.
        this.source = (sourceIdx == -1 ? null : Source.values()[sourceIdx]);
        this.cartIdx = source.readString();
        
        photoId = source.readString();
        albumName = source.readString();
        itemName = source.readString();
        imageWidth = source.readInt();
        imageHeight = source.readInt();
        clientOrientation = source.readInt();
        imageSize = source.readString();
        imageCheckSum = source.readString();
        forcePaid = source.readInt();
        createdTime = source.readLong();

        // Each map arrives as a count followed by that many key/value pairs, and the loop consumes
        // exactly that count; the same shape holds for the two maps below.
        int quantityCount = source.readInt();
        for ( int i = 0; i < quantityCount; ++i )
        {
          String key = source.readString();
          int value = source.readInt();
          putQuantityValue(key, value);
        }

        // Crops are read with ImageMeta's class loader so the parcelled ImageMeta objects can be
        // rebuilt.
        int editInfoCount = source.readInt();
        for ( int i = 0; i < editInfoCount; ++i )
        {
          String key = source.readString();
          ImageMeta value = new ImageMeta();
          value = source.readParcelable(ImageMeta.class.getClassLoader());
          editInfos.put(key, value);
        }

        int frameUpsellCount = source.readInt();
        for ( int i = 0; i < frameUpsellCount; ++i )
        {
          String key = source.readString();
          int value = source.readInt();
          setFrameUpsellQuantity(key,value);
        }        

        // A byte of 0 means false and any other value true, matching the 1 or 0 that writeToParcel
        // writes.
        justForUpsell=(source.readByte()!=0);
        useQuantityRecord = source.readInt();

        eyeCenterX = source.readDouble();
        eyeCenterY = source.readDouble();
        lastModified = source.readLong();
        extraFlags = source.readInt();
        
        // Face data comes last. totalFace may come back null, while faces is always a new list
        // filled from the typed list that writeTypedList stored.
        totalFace = source.readParcelable(FPFace.class.getClassLoader());
        faces = new ArrayList<FPFace>();
        source.readTypedList(faces, FPFace.CREATOR);          
      }
      catch ( Exception ex )
      {
        ThrowableExtension.printStackTrace(ex);
      }
    }

    /**
     * Rebuilds an item from the JSON that exportJSONObject writes to the cart cache file. Every
     * key is optional: a missing or null key leaves the default set above. An exception at any
     * point prints the stack trace and skips all parsing after it, so one bad value leaves later
     * fields at their defaults.
     */
    public CartItem(JSONObject json)
    {
      clientOrientation = -1;
      quantities = new HashMap<String, Integer>();
      sizeFinishMap = new HashMap<String, String>();
      editInfos = new HashMap<String, ImageMeta>();
      alertShownMap = new HashMap<String, Boolean>();
      justForUpsell = false;
      frameUpsellQuantities = new HashMap<String, Integer>();      
      frameEditInfos = new HashMap<String, ImageMeta>();      

      eyeCenterX = -1;
      eyeCenterY = -1;
      lastModified = System.currentTimeMillis();
      extraFlags = 0;
      try {
        // Only names returned by getSupportedSizes are looked up, so a size key in the JSON that
        // is no longer supported is dropped. applySizeJson sets the finish, count and crop for
        // each size found.
        List<String> sizes = Cart.getSupportedSizes();
        selectedPhoto = new PhotoUploadInfo();
        for (String size: sizes) {
          if (json.isNull(size))
            continue;
          
          JSONObject sizeObj = json.getJSONObject(size);
          if (sizeObj != null) 
          {
            if ( !Cart.applySizeJson(this, size, sizeObj) ) {
              ErrorReporter.error("Failed to parse size " + size + "to json.");
            }
          }
        }
        
        if ( !json.isNull("useQuantityRecord") )            
          useQuantityRecord = json.getInt("useQuantityRecord");

        if( !json.isNull( "itemID" ) )
        {
          itemID = json.getString( "itemID" );
        }
        
        if( !json.isNull( "CartIdx" ) )
        {
            cartIdx = json.getString( "CartIdx" );
        }

        if( !json.isNull( "itemUploadCartID" ) )
        {
            selectedPhoto.uploadCartId= json.optString( "itemUploadCartID" );
        }
        
        if( !json.isNull( "itemUploadTime" ) )
        {
            selectedPhoto.uploadTime = json.getString( "itemUploadTime" );
        }
        if(!json.isNull("selectPhotoTime"))
        {
            selectedPhoto.selectPhotoTime=json.getString("selectPhotoTime");
        }
        if( !json.isNull( "timestampForDownload" ) )
        {
            selectedPhoto.downloadTimestamp=Long.valueOf(json.getString("timestampForDownload"));
        }
        
        // The saved uploadCompleted flag is honoured only for uploads up to 14 days old, and this
        // block needs itemUploadTime to have been read above. Age in days is the millisecond
        // difference divided by 86,400,000 with integer division. For example, 15 days and 3 hours
        // gives 15, which is over 14, so the flag becomes false and the photo is uploaded again;
        // 14 days and 23 hours gives 14 and keeps the saved flag. A malformed uploadTime throws
        // ParseException and skips every field after this one.
        if( !json.isNull( "uploadCompleted" ) )
        {            
            // Check if date expired, if expired then reset the flag.
            SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            if (selectedPhoto.uploadTime == null) {
              selectedPhoto.uploadCompleted = false;
            } else {
              Date uploadedTime = s.parse(selectedPhoto.uploadTime);
              Date nowTime = new Date();
              long diff = nowTime.getTime() - uploadedTime.getTime();
              long days = diff / 86400000L;
              if (days > 14) {
                // For expired items, set the flag to reupload
                selectedPhoto.uploadCompleted = false;
              }else {  
                selectedPhoto.uploadCompleted = Boolean.valueOf( json.getString( "uploadCompleted" ) );
              }
            }
        }
        
        
        // kCartPhotoSource may hold either an ordinal number or an enum name. The number is tried
        // first. If parsing fails or the index is out of range, the names are compared
        // case-insensitively, and Local is kept when none matches. Files written by
        // exportJSONObject hold the name, so they take the second path.
        if( !json.isNull( "kCartPhotoSource" ) )
        {
          String sourceStr = json.getString("kCartPhotoSource");
          try {
            selectedPhoto.source = Source.values()[Integer.parseInt(sourceStr)];               
          }catch(Exception ex) {
            try {
              selectedPhoto.source = Source.Local;
              // Legacy way, iterate everything
              for ( Source tmp: Source.values())
                if ( tmp.name().compareToIgnoreCase(sourceStr) == 0 ){
                  selectedPhoto.source = tmp;
                  break;
                }
            } catch(Exception ex2) {
              // All fail, set to local. 
              selectedPhoto.source = Source.Local;
            }
          }
          // The item's own source mirrors the photo's source; when the key is absent, source keeps
          // its Local default and selectedPhoto.source stays unset.
          source = selectedPhoto.source;
        }        
        
        if( !json.isNull( "uri" ) )
        {
          uri = json.getString( "uri" ); 
          
        }
       
        if( !json.isNull( "uriFallBack" ) )
        {
          uriFallBack = json.getString( "uriFallBack" ); 
          
        }
        
        if( !json.isNull( "preview" ) )
        {
          preview = json.getString( "preview" ); 
        }
        if( !json.isNull("photoid"))
          photoId = json.getString("photoid");
        // setWidthHeight also saves the item to the current cart's cache file, so building an item
        // from JSON writes to the file system at this point.
        if( !json.isNull("imageWidth") && !json.isNull("imageHeight") )
          setWidthHeight(json.getInt("imageWidth"),json.getInt("imageHeight"));

        // force4x6Paid is the JSON key for forcePaid, matching the key exportJSONObject writes.
        if( !json.isNull("force4x6Paid"))
          setForcePaid(json.getInt("force4x6Paid"));

        if( !json.isNull("lastSelectSize"))
          setLastSelectSize(json.getString("lastSelectSize"));
        
        if( !json.isNull("isJustForUpsell"))
          justForUpsell=json.optBoolean("isJustForUpsell",false);
        
        // The pattern is the one exportJSONObject formats with. A parse failure is caught right
        // here, so only createdTime keeps its construction-time value and parsing continues.
        if( !json.isNull("photoCreateTime"))
        {
          try
          {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
            Date d = f.parse(json.optString("photoCreateTime"));
            if (d != null)
              createdTime = d.getTime();
          }
          catch ( Exception ex )
          {
            ThrowableExtension.printStackTrace(ex);
          }
        }         
        
        if( !json.isNull("file_size") )
          imageSize = json.optString("file_size");
        
        if( !json.isNull("md5") )
          imageCheckSum = json.optString("md5");
        
        // An absent client_ori means unknown, so the field is set to -1 explicitly.
        if( !json.isNull("client_ori") )
          clientOrientation = json.getInt("client_ori");
        else
          clientOrientation = -1;
        
        // Face data is not stored in the JSON. It is looked up by itemID in the face detection
        // store, so itemID must already have been parsed. When a result has no eye center, both
        // coordinates become -1, the same marker used when no eye position is known.
        FPFaceResult ret = FaceDetectionManager.getsInstance().getFaceFromDB(itemID);
        if ( ret != null ) {
          PointF eyeCenter = ret.getEyeCenter();
          List<FPFace> allFaces = ret.getAllFaces();
          FPFace topFace = ret.getTotalFace();
          if (eyeCenter != null ) {
            setEyeCenterX(eyeCenter.x);
            setEyeCenterY(eyeCenter.y);
          }else {
            setEyeCenterX(-1);
            setEyeCenterY(-1);
          }
          setFaces(allFaces);
          setTotalFace(topFace);
        }
      } catch ( Exception ex )
      {
        ThrowableExtension.printStackTrace(ex);
      }
    }

    /**
     * Ids that already start with FREEPRINTS are returned unchanged. Otherwise the id is the hash
     * of the photo's path, using lowResPath for the two Dropbox sources and path for every other
     * source. Returns null for a null photo.
     */
    public static String getItemIDByPhoto( Photo photo )
    {
      if (photo == null)
        return null;
      if (photo.id != null && photo.id.startsWith("FREEPRINTS"))
        return photo.id;
      String id = ( photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) ? photo.lowResPath : photo.path;
      
      return HashUtils.getStringHash(id); 
    }

    /**
     * Appending the current time in milliseconds before hashing gives a different id on each call
     * for the same photo, unless two calls fall in the same millisecond.
     */
    public static String getItemIDByPhotoAndTime( Photo photo )
    {
      //确认PCU创建的图片不同于其他用于创建普通订单js的ItemID
     return HashUtils.getStringHash(getItemIDByPhoto(photo)+System.currentTimeMillis());
    }

    /**
     * Removes the crop for one size and rewrites the current cart's cache file, but only when
     * there was an entry to remove.
     */
    public void clearEditInfo(String sizeName )
    {
      if ( editInfos.containsKey(sizeName))
      {
        editInfos.remove(sizeName);
        Cart.getInstance().CartItem2File(this);
      }
    }
    /**
     * Drops every upsell quantity and upsell crop together and leaves print sizes untouched;
     * copyOrder calls it on each item it carries into the new cart.
     */
    public void clearFrameUpsellList(){
      frameUpsellQuantities.clear();
      frameEditInfos.clear();
    }
    
    /**
     * The faces list and totalFace object are shared with the other item rather than copied, so a
     * later change to that list shows in both items.
     */
    public void copyFaceInfoFromItem(CartItem item) {
      eyeCenterX = item.eyeCenterX;
      eyeCenterY = item.eyeCenterY;
      totalFace = item.totalFace;
      faces = item.faces;
    }
    
    public void deleteFrameEditInfo(String frameName){
      frameEditInfos.remove(frameName);
    }
    public void deleteFrameUpsellQuantity(String frameName){
      frameUpsellQuantities.remove(frameName);      
    }
    
    //如果想要删除PCU的数量信息和编辑信息可以调用此接口
    public void deletePCUCountAndEditInfo(String frameName){
      deleteFrameUpsellQuantity(frameName);
      deleteFrameEditInfo(frameName);
    }
    
    @Override
    public int describeContents()
    {
      return 0;
    }

    /**
     * Produces the cache-file form that the JSON constructor reads back. It writes one object per
     * size key in quantities, including sizes with a count of 0, each with count, finish (omitted
     * for easel sizes) and crop fields, then the top-level metadata. Face data, upsell data and
     * lastModified are not written. An exception stops the export and returns whatever was built
     * up to that point.
     */
    public JSONObject exportJSONObject()
    {
      JSONObject json = new JSONObject();
      try {
        for ( String size: getSizeList() ) 
        {
          JSONObject sizeObj = new JSONObject();
          // getFinish can add or overwrite an entry in sizeFinishMap as a side effect of
          // exporting.
          sizeObj.put("count", getQuantity(size));

          if( !SizeTypeController.sharedController().isEaselType(size) )
            sizeObj.put("finish", getFinish(size));

          ImageMeta meta = getEditInfo(size);
          if ( meta != null ) {
            sizeObj.put( "relativeZoom", meta.zoom );
            sizeObj.put( "rotate", meta.rotate );
            sizeObj.put( "relativeOffsetX", meta.offsetX );
            sizeObj.put( "relativeOffsetY", meta.offsetY );
            sizeObj.put( "flipped", meta.flipped );
            sizeObj.put( "filterEffect", meta.filterEffect );
            sizeObj.put( "bdr", meta.frameWidth );  
          }

          json.put(size, sizeObj);

        }

        json.put("itemID", getItemID());
        // CartIdx is written only when it is longer than one character; toJSONFilePath applies the
        // same test. A key such as R0 passes, and an empty string does not.
        if (getCartIdx() != null && getCartIdx().length() > 1)
          json.put("CartIdx", getCartIdx());
        json.put("itemUploadCartID", selectedPhoto.uploadCartId);
        json.put("itemUploadTime", selectedPhoto.uploadTime);
        json.put("selectPhotoTime", selectedPhoto.selectPhotoTime);
        json.put("timestampForUpload", String.valueOf(selectedPhoto.uploadTimestamp));
        json.put("timestampForDownload", String.valueOf(selectedPhoto.downloadTimestamp));
        json.put("uploadCompleted", String.valueOf(selectedPhoto.uploadCompleted));
        
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
        json.put("photoCreateTime", f.format(new Date(createdTime)));
        
        
        // The source is written by name and defaults to Local; the reader accepts either a name or
        // an ordinal.
        json.put("kCartPhotoSource",selectedPhoto.source != null ? selectedPhoto.source.name() : Source.Local.name());
        json.put("uri", getUri());
        json.put("uriFallBack", getUriFallBack());
        json.put("preview", getPreview());
        json.put("imageWidth",getImageWidth());
        json.put("imageHeight",getImageHeight());
        json.put("force4x6Paid",getForcePaid());
        json.put("lastSelectSize",getLastSelectSize());
        json.put("photoid",getPhotoId());

        json.put("isJustForUpsell",isJustForUpsell());
        json.put("useQuantityRecord",getUseQuantityRecord());
        json.put("client_ori", clientOrientation);
        
      }
      catch ( Exception ex )
      {
        ThrowableExtension.printStackTrace(ex);
      }

      return json;
    }

    public String getAlbumName()
    {
      return albumName;
    }

    /**
     * Sums the quantity of every size, skipping null or empty size names; sizes with a count of 0
     * add nothing.
     */
    public int getAllSizePrintCount()
    {
      int finalResult = 0;
      for ( String name : getSizeList() )
      {
        if (name == null || name.isEmpty())
          continue;
        
        finalResult += getQuantity(name);
      }

      return finalResult;
    }

    public String getCartIdx()
    {
      return cartIdx;
    }

    public long getCreatedTime()
    {
      return createdTime;
    }

    public ImageMeta getEditInfo( String sizeName )
    {
      if ( !editInfos.containsKey(sizeName)  ) return null;

      return editInfos.get(sizeName);
    }

    public double getEyeCenterX()
    {
      return eyeCenterX;
    }

    public double getEyeCenterY()
    {
      return eyeCenterY;
    }
    
    public List<FPFace> getFaces() {
      return faces;
    }

    /**
     * Returns the finish for a size and records it. With matteOnly set, a size already in the map
     * reports MATTE and its stored value is left unchanged. Otherwise, small sizes are forced to
     * GLOSSY, and large sizes with no entry get MATTE. Example: a small size with no entry and
     * matteOnly false stores and returns GLOSSY; a large size with no entry stores and returns
     * MATTE.
     */
    public String getFinish( String sizeName )
    {
      List<String> smallSizes = SizeTypeController.sharedController().getSmallSizeTypes();
       
      if ( sizeFinishMap.containsKey(sizeName) ) {
        if ( matteOnly ) return matteFinish;
        if ( smallSizes.contains(sizeName) ) sizeFinishMap.put(sizeName, glossyFinish);
        return sizeFinishMap.get(sizeName);
      }else {
        if ( smallSizes.contains(sizeName) ) {
          if ( matteOnly ) {
            sizeFinishMap.put(sizeName, matteFinish);
            return matteFinish;
          } else {
            sizeFinishMap.put(sizeName, glossyFinish);
            return glossyFinish;              
          }
        }

        sizeFinishMap.put(sizeName, matteFinish);
        return matteFinish;
      }
    }

    public int getForcePaid()
    {
      return forcePaid;
    }

    //这里返回编辑信息编辑信息是只针对PCU的
    public ImageMeta getFrameEditInfo(String frameName){
      if (frameName == null) {
        return null;
      }
      return frameEditInfos.get(frameName);
    }
    
    /**
     * Returns a new list of every upsell id in the map, including ids whose quantity is 0; callers
     * that need only bought products must check getFrameUpsellQuantity.
     */
    public List<String> getFrameUpsellList(){
      String keys[] = frameUpsellQuantities.keySet().toArray(new String[0]);
      List<String> result = new ArrayList<String>();
      if ( keys != null ) Collections.addAll(result, keys);
      return result;      
    }
    
    /**
     * Filters the upsell ids by product family, using the registry predicate for that family and
     * keeping the map's iteration order. An UpsellType without a case here falls through to the
     * unfiltered list.
     */
    public List<String> getFrameUpsellList(UpsellType upsellType){
      String keys[] = frameUpsellQuantities.keySet().toArray(new String[0]);
      ArrayList<String> result = new ArrayList<String>();
      switch (upsellType) {
        case FRAME:{
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isFrameUpsellType(key))
              result.add(key);          
          }
          return result;
        }
        case EASEL:{
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isEaselUpsellType(key))
              result.add(key);          
          }
          return result;
        }
        case CANVAS_SHIP:{
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isCanvasUpsellType(key))
              result.add(key);          
          }
          return result;
        }      
        case TSHIRT:{
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isTShirtUpsellType(key))
              result.add(key);          
          }
          return result;
        }        
        case PILLOW:{
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isPillowUpsellType(key))
              result.add(key);          
          }
          return result;
        }         
        case PLATE:{
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isPlateUpsellType(key))
              result.add(key);          
          }
          return result;
        }        
        case WALLFRAME:{
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isWallFrameUpsellType(key))
              result.add(key);          
          }
          return result;
        }        
        case POSTER:{
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isPosterUpsellType(key))
              result.add(key);          
          }
          return result;
        }                
        case TOTE:{
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isToteUpsellType(key))
              result.add(key);          
          }
          return result;
        }          
        case GIFTBOX:{
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isGiftBoxUpsellType(key))
              result.add(key);          
          }
          return result;
        }  
        case MUG:
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isMugUpsellType(key))
              result.add(key);          
          }
          return result;
        case ACRYLIC:
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isAcrylicUpsellType(key))
              result.add(key);          
          }
          return result;
        case ORNAMENT:
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isOrnamentUpsellType(key))
              result.add(key);          
          }
          return result;
        case JOURNAL:
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isJournalUpsellType(key))
              result.add(key);          
          }
          return result;
        case GROCERY:
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isGroceryUpsellType(key))
              result.add(key);          
          }
          return result;
        case PUZZLE:
          for (String key : keys) {
            if (UpsellProductRegistry.getInstance().isPuzzleUpsellType(key))
              result.add(key);          
          }
          return result;  
        default:
          break;
      }
      
      // The no-argument getFrameUpsellList builds an ArrayList, so this cast holds.
      return (ArrayList<String>)this.getFrameUpsellList();      
    }
    
    /**
     * A null name and a missing name both read as 0, so callers need no containsKey check.
     */
    public int getFrameUpsellQuantity(String frameName){      
      if (frameName == null) {
        return 0;
      }
      Integer quantity = frameUpsellQuantities.get(frameName);
      if (quantity == null)
        return 0;
      return quantity;
    }

    public String getImageCheckSum()
    {
      return imageCheckSum;
    }

    public int getImageHeight()
    {
      return imageHeight;
    }

    public String getImageSize()
    {
      return imageSize;
    }

    public int getImageWidth()
    {
      return imageWidth;
    }

    public String getItemID()
    {
      return itemID;
    }

    public String getItemName()
    {
      return itemName;
    }


    public String getLastSelectSize()
    {
      return lastSelectSize;
    }

    public String getName()
    {
      return itemID;
    }

    public String getPhotoId()
    {
      return photoId;
    }

    /**
     * When the size has a positive quantity, its own crop is returned, which may be null.
     * Otherwise every size with a positive quantity is checked: if any of them has no crop the
     * result is null; if not, a copy of the first such size's crop in map order is returned. With
     * no bought size at all, the result is null.
     */
    public ImageMeta getPreferedEditInfo( String sizeName )
    {
      if( hasSize(sizeName) ){
        return getEditInfo( sizeName );
      }else{
        ImageMeta preferedEditInfo=null;
        for( String size:getSizeList()){
          if(hasSize(size)){
            ImageMeta anotherEditInfo=getEditInfo(size);
            if(anotherEditInfo==null){
              return null;
            }
            if(preferedEditInfo==null){
              preferedEditInfo=new ImageMeta( anotherEditInfo );
              continue;
            }
          }
        }
        return preferedEditInfo;
      }
    }

    public String getPreview()
    {
      return preview;
    }

    /**
     * Sizes missing from the map read as 0.
     */
    public int getQuantity( String sizeName )
    {
      Integer quantity = quantities.get(sizeName);
      if (quantity == null)
        return 0;
      return quantity;
    }

    public PhotoUploadInfo getSelectedPhoto()
    {
      return selectedPhoto;
    }

    
    public HashMap<String, String> getSizeFinishMap()
    {
      return sizeFinishMap;
    }

    
    /**
     * Snapshot of every size key in quantities, including sizes whose count is 0. The order
     * follows the HashMap, so it is not sorted and can change as keys are added.
     */
    public List<String> getSizeList()
    {
      String keys[] = quantities.keySet().toArray(new String[0]);
      List<String> result = new ArrayList<String>();
      if ( keys != null ) Collections.addAll(result, keys);
      return result;
    }

    public Source getSource()
    {
      return source;
    }

    public FPFace getTotalFace()
    {
      return totalFace;
    }

    public String getUri()
    {
      return uri;
    }

    public String getUriFallBack()
    {
      return uriFallBack;
    }

    public int getUseQuantityRecord()
    {
      return useQuantityRecord;
    }

    /**
     * True only once totalFace is set; eye-center coordinates on their own do not count.
     */
    public boolean hasEyePosition()
    {
      if ( totalFace == null )
        return false;
      else
        return true;
    }

    
    /**
     * A size counts only with a positive quantity, so an entry set to 0 is treated as absent.
     */
    public boolean hasSize(String sizeName)
    {
      if (quantities == null)
        return false;
      if (quantities.containsKey(sizeName)) {
        return quantities.get(sizeName) > 0;
      }
      return false;
    }

    /**
     * Computes a default crop for one size with face detection and stores it through setEditInfo,
     * which also saves the cache file. It returns early for an empty slot name or an empty bitmap.
     * It also returns early when a crop exists and isDefaultValue(checkDefault) is false, which
     * keeps a crop that differs from the default. The view box gets the print's aspect ratio
     * inside a 400dp square before the helper fits the bitmap.
     */
    public void initEditInfo( String slotName, BitmapSize bitmap, boolean checkDefault )
    {
      if ( TextUtils.isEmpty( slotName ) || bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 )
      {
        Logger2.e( "Cart", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null" );
        return;
      }
      ImageMeta meta = getEditInfo( slotName );
      if( meta != null && !meta.isDefaultValue(checkDefault) ){
        Logger2.e( "Cart", "initEditInfo--->Do face detection! photo.getEditInfo()!=null && !photo.getEditInfo().isDefaultValue()" );
        return;
      }
      clearEditInfo(slotName);
      
      Logger2.d( "Cart", "initEditInfo--->Do face detection!" );

      // desc.width starts as shortEdge and desc.height as longEdge; the swap below may exchange
      // them so the frame follows the bitmap's orientation.
      SizeTypeDescription desc = SizeTypeController.sharedController().findSizeTypeDescription( slotName );
      float shortEdge = desc.width;
      float longEdge = desc.height;
      
      // Both limits are 400dp converted to pixels, so the view box always fits a 400dp square.
      int viewWidthPixels = AndroidUtils.dipToPixels( 400 );
      int viewHeightPixels = AndroidUtils.dipToPixels( 400 );
      
      float mViewWidth;
      float mViewHeight;

      // A near-square bitmap on a non-wallet size, where shortEdge is below longEdge, keeps the
      // full view width and shrinks the height to the print ratio. Example: edges 4 and 6 with a
      // 400-pixel view give 400 by about 266.7.
      if ( !SizeTypeController.isWalletType(desc.sizeType) && PhotoEditHelper.isAlmostSquareBitmap(bitmap.getWidth(), bitmap.getHeight()) && shortEdge < longEdge ) {
        mViewWidth = viewWidthPixels;
        mViewHeight = mViewWidth * shortEdge / longEdge;
      } else {
        // The edges are swapped unless the bitmap is landscape with shortEdge below longEdge, or
        // portrait with shortEdge above longEdge. Example: a portrait bitmap with edges 4 and 6
        // swaps to longEdge 4 and shortEdge 6, so the frame built below as (4, 6) is portrait like
        // the bitmap. A bitmap with equal width and height always swaps.
        if ( (!(bitmap.getWidth() > bitmap.getHeight()) || !(shortEdge < longEdge))
            && (!(bitmap.getWidth() < bitmap.getHeight()) || !(shortEdge > longEdge)) ) {
          float tmp = longEdge;
          longEdge = shortEdge;
          shortEdge = tmp;
        }

        // Cross-multiplying compares the frame ratio with the box. When longEdge times height is
        // larger, the height becomes shortEdge*width/longEdge; otherwise the width becomes
        // longEdge*height/shortEdge. Example: after the swap above, a 400 by 400 box gives 1600
        // against 2400, so the width becomes 1600/6, about 266.7, and the height stays 400.
        mViewHeight = viewHeightPixels;
        float scaledLong = longEdge * mViewHeight;
        mViewWidth = viewWidthPixels;
        float scaledShort = shortEdge * mViewWidth;
        if ( scaledLong > scaledShort ) {
          mViewHeight = scaledShort / longEdge;
        } else {
          mViewWidth = scaledLong / shortEdge;
        }
      }

      // No bleed margin is used: all four insets are zero.
      RectF bleeding = new RectF(0,0,0,0);
      PhotoEditHelper tmpEditHelper = new PhotoEditHelper();
      tmpEditHelper.setViewSize(new ViewSize(mViewWidth, mViewHeight));
      tmpEditHelper.setBleeding(bleeding);
      tmpEditHelper.setFrameSize(new ViewSize(longEdge, shortEdge));
      tmpEditHelper.setSizeType(desc.sizeType);
      tmpEditHelper.setBitmap(bitmap);       
      // Stored face data, when present, is passed to the helper before detection runs.
      if ( hasEyePosition() ) 
        tmpEditHelper.initFaceInfo(this);      
      tmpEditHelper.doFaceDetect();
      tmpEditHelper.applyNoBlankLimit();
      
      // The helper's relative meta, taken after applyNoBlankLimit, becomes the stored crop and is
      // saved to the cache file.
      setEditInfo(slotName, tmpEditHelper.getRelativeMeta());
    }
    
    
    /**
     * Runs face detection on a helper that is already set up, unless the bitmap is null or has a
     * zero side, then always applies applyNoBlankLimit and returns the same helper. Nothing is
     * stored on the item, and checkDefault is not used.
     */
    public PhotoEditHelper initEditInfo_PCU( PhotoEditHelper tmpEditHelper, BitmapSize bitmap, boolean checkDefault )
    {
      if ( bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 )
      {
        Logger2.e( "Cart", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null" );
      }
      else
      {
        if ( hasEyePosition() ) 
          tmpEditHelper.initFaceInfo(this);      
        tmpEditHelper.doFaceDetect();
      }
      tmpEditHelper.applyNoBlankLimit();
      
      return tmpEditHelper;
    }
    
    
    /**
     * Builds a FrameEditHelper from an explicit frame width and height and a zero bleed, then runs
     * the shared routine above.
     */
    public PhotoEditHelper initEditInfo_PCU( String slotName,float frameWidth,float frameHeight, ViewSize mViewSize, BitmapSize bitmap, boolean checkDefault )
    {
      RectF bleeding = new RectF(0,0,0,0);
      PhotoEditHelper tmpEditHelper = new FrameEditHelper(slotName,frameWidth,frameHeight, mViewSize, bleeding, bitmap);
      return initEditInfo_PCU(tmpEditHelper, bitmap, checkDefault);
    }
    
    /**
     * Same as the overload above, but the frame size is passed as a ViewSize.
     */
    public PhotoEditHelper initEditInfo_PCU( String slotName,ViewSize mViewSize,ViewSize mFrameSize, BitmapSize bitmap, boolean checkDefault )
    {
      RectF bleeding = new RectF(0,0,0,0);
      PhotoEditHelper tmpEditHelper = new FrameEditHelper(slotName ,mViewSize, mFrameSize, bleeding, bitmap);
      return initEditInfo_PCU(tmpEditHelper, bitmap, checkDefault);
    }
    
    /**
     * True once setQuantity has recorded that the size reached its limit; sizes never recorded
     * read false.
     */
    public boolean isAlertShownWithSize( String sizeName )
    {
      if( !alertShownMap.containsKey(sizeName) )
        return false;
      else
      {
        return alertShownMap.get( sizeName );
      }
    }

    public boolean isJustForUpsell()
    {
      return justForUpsell;
    }

    /**
     * Near-square images are neither landscape nor portrait. Example: 1050x1000 has ratio 1.05,
     * which is square, so this returns false; 1200x1000 returns true.
     */
    public boolean isLandscape()
    {
      if ( isSquare() )
        return false;
      
      if ( imageWidth > imageHeight ) {
        return true;
      }else {
        return false;
      }
    }

    public boolean isPortrait()
    {
      if ( isSquare() )
        return false;
      
      if ( imageWidth < imageHeight ) {
        return true;
      }else {
        return false;
      }
    }

    /**
     * A width/height ratio from 0.9 to 1.1 counts as square, and a zero height is never square,
     * which avoids dividing by zero. Example: 1050x1000 gives 1.05, so square; 4000x3000 gives
     * about 1.33, so not square.
     */
    public boolean isSquare()
    {
      if ( imageHeight == 0 )
        return false;
      float ratio = (float)imageWidth / imageHeight;        
      if ( ratio >= 1 - squareTolerance && ratio <= 1 + squareTolerance )
        return true;
      else
        return false;
    }     

    /**
     * Raw put with no limit alert, finish change or save; parsers use it to restore saved counts
     * exactly.
     */
    public void putQuantityValue( String sizeName, int value )
    {
      quantities.put(sizeName, value);
    }
    
    //刷新PCU的编辑信息可以调用此方法
    public void refreshFrameEditInfo( String frameName, PhotoEditHelper tmpEditHelper)
    {
      // A null product id is ignored. With a helper, applyNoBlankLimit runs first, and the crop is
      // stored only when a relative meta comes back, so an earlier crop stays otherwise. Unlike
      // setEditInfo, no cache file is written.
      if(frameName == null){
        return;
      }
      
      if ( tmpEditHelper != null ) 
      {
        tmpEditHelper.applyNoBlankLimit();
        
        ImageMeta meta = tmpEditHelper.getRelativeMeta();
        if(meta!=null){
          frameEditInfos.put(frameName,meta);
        }
      }
    }

    /**
     * Clearing lets setQuantity record the limit alert again for every size.
     */
    public void resetAlertShownMap()
    {
      alertShownMap.clear();      
    }
    
    public void setAlbumName( String albumName )
    {
      this.albumName = albumName;
    }

    public void setCartIdx( String cartIdx )
    {
      this.cartIdx = cartIdx;
    }

    /**
     * Stores the crop and rewrites the item's cache file immediately. meta must not be null
     * because it is logged first. The parsers call setEditInfoNoSave instead, so they do not write
     * the file once per size.
     */
    public void setEditInfo( String sizeName, ImageMeta meta )
    {
      Logger2.i("Exif", meta.toString());
      
      editInfos.put(sizeName, meta);
      Cart.getInstance().CartItem2File( this );
    }

    // Save speed.
    public void setEditInfoNoSave( String sizeName, ImageMeta meta )
    {
      editInfos.put(sizeName, meta);
    }
    
    public void setEyeCenterX( double eyeCenterX )
    {
      this.eyeCenterX = eyeCenterX;
    }

    public void setEyeCenterY( double d )
    {
      eyeCenterY = d;
    }

    /**
     * A null result changes nothing. Without an eye center, the old coordinates are kept while
     * totalFace and faces are still replaced.
     */
    public void setFaceInfo(FPFaceResult ret) {
      if ( ret != null ) {
        if ( ret.getEyeCenter() != null ) {
          this.eyeCenterX = ret.getEyeCenter().x;
          this.eyeCenterY = ret.getEyeCenter().y;          
        }
        this.totalFace = ret.getTotalFace();
        this.faces = ret.getAllFaces();
      }      
    }
    
    public void setFaces(List<FPFace> faces) {
      this.faces = faces;
    }
    /**
     * Normalises any finish: MATTE in any letter case becomes MATTE, and every other value,
     * including unknown ones, becomes GLOSSY. A null finish throws.
     */
    public void setFinish( String sizeName, String finish )
    {
      sizeFinishMap.put(sizeName, finish.equalsIgnoreCase(matteFinish)?matteFinish:glossyFinish);
    }

    public void setForcePaid( int forcePaid )
    {
      this.forcePaid = forcePaid;
    }

    /**
     * A quantity of 0 is stored too, so the id stays in getFrameUpsellList until
     * deleteFrameUpsellQuantity removes it.
     */
    public void setFrameUpsellQuantity(String frameName,int quantity){      
      frameUpsellQuantities.put(frameName,quantity);
    }
    
    public void setItemName( String s )
    {
      itemName = s;
    }

    /**
     * The flag is saved to the cache file right away through the current cart.
     */
    public void setJustForUpsell( boolean isJustForUpsell )
    {
      justForUpsell = isJustForUpsell;
      Cart.getInstance().CartItem2File( this );

    }

    public void setLastSelectSize( String lastSelectSize )
    {
      this.lastSelectSize = lastSelectSize;
    }
  
    //对于setEditInfo 接口仅在不涉及刷新编辑信息的时候使用，例如更换编辑信息
    public void setPCUCountAndEditInfo(String frameName, int quantity, ImageMeta meta)
    {
      // The quantity is always stored; a null meta leaves any earlier crop for that product in
      // place. No cache file is written.
      setFrameUpsellQuantity(frameName,quantity);
      if(meta!=null){
        frameEditInfos.put(frameName, meta);
      }
    }
    
    //在需要刷新编辑信息时候使用
    public void setPCUCountAndEditInfo(String frameName, int quantity,PhotoEditHelper tmpEditHelper)
    {
      // Stores the quantity, then recomputes and stores the crop from the helper through
      // refreshFrameEditInfo.
      setFrameUpsellQuantity(frameName,quantity);
      refreshFrameEditInfo(frameName, tmpEditHelper);

    }
    

    /**
     * When bSave is false, only the field changes and no cache file is written.
     */
    public void setPhotoId( String photoId,boolean bSave )
    {
      this.photoId = photoId;
      if (bSave)
        Cart.getInstance().CartItem2File( this );
    }

    public void setPreview( String preview )
    {
      this.preview = preview;
    }

    /**
     * Sets a count and resets the finish from the size type, replacing any finish chosen earlier.
     * The alert is recorded the first time a quantity reaches the limit: 40 for wallet sizes, 10
     * otherwise. Setting 10 on a non-wallet size records it and 9 does not, and the record stays
     * until resetAlertShownMap. The cache file is written only when saveCartIMMEDITLY is true.
     */
    public void setQuantity( String sizeName, int quantity, boolean saveCartIMMEDITLY )
    {
      int limitCount = SizeTypeController.isWalletType( sizeName ) ? 40 : 10;
      
      if( !alertShownMap.containsKey(sizeName) && quantity >= limitCount )
      {
        alertShownMap.put( sizeName, true );
      }
      
      putQuantityValue(sizeName, quantity);
      sizeName.replace('x', '\u00D7');        
      // Small sizes get GLOSSY and all others MATTE, whatever matteOnly is; getFinish applies
      // matteOnly when the finish is read.
      if( SizeTypeController.sharedController().getSmallSizeTypes().contains( sizeName ) )
        sizeFinishMap.put(sizeName, glossyFinish);
      else
        sizeFinishMap.put(sizeName, matteFinish);
      
      if (saveCartIMMEDITLY)
      {
        Cart.getInstance().CartItem2File(this);
      }
    }

    public void setTotalFace(FPFace totalFace) {
      this.totalFace = totalFace;
    }
    
    /**
     * The cache file is rewritten only when the current cart holds an item whose item id equals
     * the second argument; this item's own id is not looked up.
     */
    public void setUri( String uri ,String photoId)
    {
      this.uri = uri;
      if(Cart.getInstance().getItemByItemID(photoId)!=null){
        Cart.getInstance().CartItem2File(this);
      }
    }

    /**
     * The file is saved only when this item's id is found in the current cart, so an item that is
     * not in the cart is updated in memory only.
     */
    public void setUriFallBack( String uriFallBack )
    {
      this.uriFallBack = uriFallBack;
      if(Cart.getInstance().getItemByItemID(this.itemID)!=null){
        Cart.getInstance().CartItem2File(this);
      }
    }

    public void setUseQuantityRecord(  int record )
    {
      useQuantityRecord=record;
    }

    /**
     * Saving here means every dimension change is written to the cache file at once.
     */
    public void setWidthHeight(int imageWidth, int imageHeight) {
      this.imageWidth=imageWidth;
      this.imageHeight=imageHeight;
      Cart.getInstance().CartItem2File( this );
    }

    /**
     * The write order here is the contract read by the Parcel constructor. selectedPhoto goes
     * through Java serialization, so its transient thumbnail is not carried. sizeFinishMap,
     * alertShownMap and frameEditInfos are not written, so after unparcelling, finishes come from
     * getFinish's defaults. An exception is printed and leaves the parcel partly written.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
      try
      {
        dest.writeString(itemID);

        dest.writeString(uri);
        dest.writeString(uriFallBack);
        dest.writeString(preview);
        dest.writeSerializable(selectedPhoto);
  
        dest.writeString(extraInfo);
        dest.writeString(lastSelectSize);
        dest.writeInt(source == null ? -1 : source.ordinal());
        dest.writeString(cartIdx);      
        dest.writeString(photoId);
        dest.writeString(albumName);
        dest.writeString(itemName);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeInt(clientOrientation);
        dest.writeString(imageSize);
        dest.writeString(imageCheckSum);
        dest.writeInt(forcePaid);
        dest.writeLong(createdTime);
        
        dest.writeInt(quantities.size());
        Set<Map.Entry<String, Integer>> quantityEntries = quantities.entrySet();
        for(Map.Entry<String, Integer> e: quantityEntries)
        {
          dest.writeString(e.getKey());
          dest.writeInt(e.getValue());
        }      
        
        dest.writeInt(editInfos.size());
        Set<Map.Entry<String, ImageMeta>> editInfoEntries = editInfos.entrySet();
        for(Map.Entry<String, ImageMeta> e: editInfoEntries)
        {
          dest.writeString(e.getKey());
          dest.writeParcelable(e.getValue(), flags);
        }      
        
        
        dest.writeInt(frameUpsellQuantities.size());
        Set<Map.Entry<String, Integer>> frameEntries = frameUpsellQuantities.entrySet();
        for(Map.Entry<String, Integer> e: frameEntries)
        {
          dest.writeString(e.getKey());
          dest.writeInt(e.getValue());
        } 
        
        
        dest.writeByte( (byte) ( justForUpsell ? 1 : 0 ) );
        
        dest.writeInt(useQuantityRecord);

        dest.writeDouble(eyeCenterX);
        dest.writeDouble(eyeCenterY);      
        dest.writeLong(lastModified);
        dest.writeInt(extraFlags);

        dest.writeParcelable(totalFace,flags);
        dest.writeTypedList(faces);
      }
      catch ( Exception ex )
      {
        ThrowableExtension.printStackTrace(ex);
      }
    }

    /**
     * Required by Parcelable; builds each item through the private Parcel constructor.
     */
    public static final Parcelable.Creator<CartItem> CREATOR= new Parcelable.Creator<CartItem>() {
      @Override
      public CartItem createFromParcel(Parcel parcel) {
        return new CartItem(parcel);
      }

      @Override
      public CartItem[] newArray(int i) {
        return new CartItem[i];
      }

    };

    private String itemName;
    private String itemID;

    /**
     * getItemByUri and removePhoto find items by an exact match on uri.
     */
    private String uri, uriFallBack;
    private String lastSelectSize;
    private String photoId;
    private String albumName;
    /**
     * Pixel dimensions used by isSquare, isLandscape and isPortrait; a height of 0 makes all three
     * false.
     */
    private int imageWidth;
    private int imageHeight;
    private String imageSize;
    private String imageCheckSum;
    private String preview;
    private Source source;
    private long createdTime;
    private int forcePaid;
    private int clientOrientation;
    private boolean justForUpsell;
    
    /**
     * Print count per size name. The key set is the item's size list, and entries stay even at 0
     * until deleteItemSize removes them.
     */
    private HashMap<String, Integer> quantities;
    /**
     * Finish per size, always MATTE or GLOSSY; setQuantity, setFinish and getFinish keep it in
     * step with the quantities.
     */
    private HashMap<String, String> sizeFinishMap;
    /**
     * Crop per size. A size in quantities may have no crop, and then the exports write no crop
     * fields for it.
     */
    private HashMap<String, ImageMeta> editInfos;
    /**
     * Sizes whose quantity has already reached setQuantity's limit.
     */
    private HashMap<String, Boolean> alertShownMap;
    /**
     * Upsell product id to quantity; ids set to 0 stay listed.
     */
    private HashMap<String, Integer> frameUpsellQuantities;
    /**
     * Crop per upsell product id, filled by the PCU edit methods; it is written neither to the
     * cache JSON nor to the Parcel.
     */
    private HashMap<String, ImageMeta> frameEditInfos;
    
    /**
     * Empty until copyOrder or newUpsellOrderIfNeed gives it a reference key such as R0, which
     * refCartIds maps to an earlier cart GUID.
     */
    private String cartIdx;
    private PhotoUploadInfo selectedPhoto;
    
    /**
     * 1 when the item was counted against the account's free allowance when it was added,
     * otherwise 0; getRemainFreeQuartity subtracts the sum of these values.
     */
    private int useQuantityRecord;    

    /**
     * -1 in both marks that no eye center is known.
     */
    private double eyeCenterX,eyeCenterY;
    private long lastModified;
    
    // future extension
    private String extraInfo;
    private int extraFlags;

    /**
     * Face detection results; totalFace being set is what hasEyePosition checks.
     */
    private FPFace totalFace;
    private List<FPFace> faces;
  }
      
  // Upload state and cached thumbnail of a cart photo.
  public static class PhotoUploadInfo implements Serializable
  {
    /**
     * A fixed serial id lets data serialized earlier, including the copy inside a parcelled
     * CartItem, still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 4590611596963273762L;
    
    /**
     * A new record starts as not uploaded, with the upload, download and select times all equal to
     * its creation time; selectPhotoTime holds that time as a millisecond string.
     */
    public PhotoUploadInfo()
    {
      uploadProgress = 0;
      uploadCompleted = false;
      uploadAttempts = 0;
      thumbnailRef = null;
      createdTime = System.currentTimeMillis();
      uploadTimestamp =createdTime;
      downloadTimestamp= createdTime;
      selectPhotoTime=String.valueOf(createdTime);
      uploadCartId="";
      needsRefresh = false;
    }
    
    /**
     * Forgets any upload so the photo counts as not uploaded; source, timestamps and thumbnail are
     * kept.
     */
    public void ResetStatus()
    {
      uploadProgress = 0;
      uploadCompleted = false;
      uploadAttempts = 0;
      needsRefresh = false;
      uploadTime=null;
      uploadCartId="";
    }
     
    /**
     * The thumbnail is held through a SoftReference, so this returns null when it was never set or
     * after the garbage collector has cleared it.
     */
    public Bitmap getThumbnail()
    {
      if ( thumbnailRef == null )
        return null;
      return thumbnailRef.get();
    }

    /**
     * This check can reset the status. It resets when the upload was made for another cart GUID
     * and the item has no cartIdx, or when the item's cartIdx is not a key in the current cart's
     * refCartIds. Example: a photo uploaded under cart A and now in cart B with an empty cartIdx
     * is reset and reports false. Completion also needs a non-empty uploadTime.
     */
    public boolean isUploadCompleted(CartItem item)
    {
      if(!TextUtils.isEmpty(this.uploadCartId)&&!this.uploadCartId.equalsIgnoreCase(Cart.getInstance().getGuid())&&TextUtils.isEmpty(item.getCartIdx())){
        ResetStatus();
      }
      if( !TextUtils.isEmpty(item.getCartIdx())&&!Cart.getInstance().containCartIdx(item.getCartIdx()))
      {
        ResetStatus();
      }
      return uploadCompleted && !TextUtils.isEmpty(uploadTime);
    }

    /**
     * Only a soft reference is kept, so the bitmap can be reclaimed while this record stays alive.
     */
    public void setThumbnail( Bitmap thumb )
    {
      thumbnailRef = new SoftReference<Bitmap>(thumb);
    }

    /**
     * Public fields are read and written directly by Cart and CartItem; the thumbnail is
     * transient, so bitmaps are never serialized.
     */
    public Source source;
    public float uploadProgress;
    public boolean uploadCompleted;
    public int uploadAttempts;
    private transient SoftReference<Bitmap> thumbnailRef;
    /**
     * Text in yyyyMMddHHmmss form; the JSON constructor parses it with that pattern to apply the
     * 14-day expiry.
     */
    public String uploadTime;
    public long createdTime;
    public long uploadTimestamp;
    public long downloadTimestamp;
    public String selectPhotoTime; 
    /**
     * GUID of the cart the upload was made for, compared case-insensitively with the current cart
     * GUID in isUploadCompleted.
     */
    public String uploadCartId;
    public boolean needsRefresh;
  }
 
  // Keeps the order information on the client.
  public static class OrderRecord implements Serializable
  { 
    /**
     * A record is either a normal order, identified by orderInfo.orderId, or a holiday card order,
     * identified by holidayCardSummary.orderID; the holidayCard flag chooses which. addOrderInfo
     * ignores records without the matching id.
     */
    private CartOrderSummary orderInfo;
    private HolidayCardSummary holidayCardSummary;
    
    private String result=null;
    private String payMethod =null; // the method used to pay
    private boolean holidayCard;
        
    public OrderRecord()
    {
      holidayCard = false;
    }
    
    public HolidayCardSummary getHolidayCardSummary()
    {
      return holidayCardSummary;
    }
    
    public CartOrderSummary getOrderinfo()
    {
      return orderInfo;
    }
    
    public String getPaymethod()
    {
      return payMethod;
    }
    
    public String getResult()
    {
      return result;
    }
    
    public boolean isHolidayCard()
    {
      return holidayCard;
    }
    
    public void setHolidayCard(boolean isHolidayCard)
    {
      holidayCard = isHolidayCard;
    }
    
    public void setHolidayCardSummary(HolidayCardSummary holidayCardSummary)
    {
      this.holidayCardSummary = holidayCardSummary;
    }
    
    public void setOrderinfo( CartOrderSummary orderInfo )
    {
      this.orderInfo = orderInfo;
    }

    public void setPaymethod( String payMethod )
    {
      this.payMethod = payMethod;
    }
    
    public void setResult(String result)
    {
      this.result = result;
    }
  
  }
  
  /**
   * Lazily created carts, one per CartType. getCartByType creates them under a lock on Cart.class,
   * so two threads cannot build two carts of the same type. currentCartType is a plain static that
   * setCurrentCartType changes without that lock.
   */
  public static class CartHolder
  {
    private static Cart normalCart;
    private static Cart pcuCart;
    private static Cart myDealCart;
    private static CartType currentCartType = CartType.NormalPrint;
    
    /**
     * The cart type chosen by setCurrentCartType decides which cart every getInstance call
     * returns.
     */
    static Cart getCurrentCart(){
      return getCartByType(currentCartType);
    }
    
    /**
     * Creates the cart on first request, using the last app instance as context; a type without a
     * case falls back to the normal cart.
     */
    private static Cart getCartByType(CartType type){
      Cart cart;
      synchronized (Cart.class) {
        switch (type) {
        case NormalPrint:
          if(normalCart == null){
            cart=normalCart = new Cart(PurpleRainApp.getLastInstance(), CartType.NormalPrint);
          }else{
            cart=normalCart;
          }
          break;
        case PCUFromDeekLink:
          if(pcuCart == null){
            cart=pcuCart = new Cart(PurpleRainApp.getLastInstance(), CartType.PCUFromDeekLink);
          }else{
            cart=pcuCart;
          }
          break;
        case MyDealFromDrawer:
          if(myDealCart == null){
            cart=myDealCart = new Cart(PurpleRainApp.getLastInstance(), CartType.MyDealFromDrawer);
          }else{
            cart=myDealCart;
          }
          break;
        default:
           if(normalCart == null){
            cart=normalCart = new Cart(PurpleRainApp.getLastInstance(), CartType.NormalPrint);
          }else{
            cart=normalCart;
          }
          break;
        }
      }
      return cart;
    }
    
    /**
     * Drops only the reference for the current type, without the lock. The next getInstance builds
     * a new Cart, which restores its GUID and settings from preferences.
     */
    static void clearCurrentCart() {
      switch (Cart.CartHolder.currentCartType) {
        case NormalPrint:
          Cart.CartHolder.normalCart = null;
          break;
        case PCUFromDeekLink:
          Cart.CartHolder.pcuCart = null;
          break;
        case MyDealFromDrawer:
          Cart.CartHolder.myDealCart = null;
          break;
        default:
          Cart.CartHolder.normalCart = null;
          break;
      }
    }

    /**
     * Checks the carts in a fixed order: normal, then my deal, then PCU, creating any that do not
     * exist yet. The GUID comparison is case-sensitive, and null is returned when no cart matches.
     */
    public static Cart findCartByCardId(String cardId){
      Cart cart=null;
      cart=getCartByType(CartType.NormalPrint);
      if(cart.getGuid().equals(cardId)){
        return cart;
      }
      cart=getCartByType(CartType.MyDealFromDrawer);
      if(cart.getGuid().equals(cardId)){
        return cart;
      }
      cart=getCartByType(CartType.PCUFromDeekLink);
      if(cart.getGuid().equals(cardId)){
        return cart;
      }
      return null;
    }
    
    public static void setCurrentCartType(CartType type) {
      currentCartType = type;
    }


  }
  
  //购物车类型
  public static enum CartType{
    /**
     * Each name prefixes the preferences key holding that cart's GUID, for example
     * NormalPrintCartGUID, so renaming a constant loses the saved GUID.
     */
    NormalPrint,
    PCUFromDeekLink,
    MyDealFromDrawer,
  }

        
  //** other fields
  public static String countKey="count";
  public static String mcountKey="mcount";
  /**
   * The two finish values; setFinish maps every input onto one of them.
   */
  public static String matteFinish="MATTE";
  public static String glossyFinish="GLOSSY";
  public static String squarePhotoPromptKey = "square_photo_has_prompt";
  public static String squareNeedUpgradeKey = "squre_need_upgrade";
  /**
   * Shared by every cart and every item; refreshCartGUID resets it to false. When true, getFinish
   * reports MATTE for sizes already in an item's finish map.
   */
  public static boolean matteOnly;
  public static String refCartIDsKey = "refCartIDs";
  /**
   * Key under which toJSONFilePath sends an item's cartIdx.
   */
  public static String cartIdxKey = "cartIdx";    
  public static String forcePhotoFillKey = "force_fp_photo_fill";
  public static String faceDetectionKey = "fp_facedetection_on";
  public static String copyOrderStoredKey = "CopyOrder_stored";
  public static String versionString = "4.0";
  /**
   * Keys of the shippingAddress map, and so of the JSON saved under last_shipping_address.
   */
  public static String firstNameKey = "firstName";
  public static String lastNameKey = "lastName";
  public static String address1Key = "address1";
  public static String viaKey = "via";
  public static String numeroCivicoKey = "numero_civico";
  public static String address2Key = "address2";
  public static String cityKey = "city";
  public static String countyKey = "county";
  public static String stateKey = "state";
  public static String zipCodeKey = "zipCode";
  public static String phoneKey = "phone";
  public static String referredFromIdKey = "referredFromId";
  public static String referredFromOtherTextKey = "referredFromOtherText";
  public static String utmCampaignKey = "utm_campaign";
  public static String utmKey = "utm";
  public static String upsellingFinalResultKey = "upselling_final_result";
  public static String selectableKey = "selectable";
  public static String selectedKey = "selected";
  public static String disabledKey = "disabled";
  public static String modifiedKey = "modified";

  /**
   * Filled by the first getSupportedSizes call and never refreshed in this class.
   */
  public static List<String> supportedSizesCache;
  
  //** const
  public static String cartItemsPath="/CartItems/";
  /**
   * Shipping method values; a new or restored cart falls back to standard.
   */
  public static String standardShipping = "stdship";
  public static String expressShipping = "expship";
  public static String photoBoxCheckStateKey = "photoBoxCheckState";
  
  public static String legacyCountKey="count";

  /**
   * Read once when the class loads and read again by clear and clearExceptLastSelected.
   */
  public static boolean rememberSwitchValue = Account.getRememberSwitchValue();
  
  //** fields
  private String guid;
  /**
   * Used here only to carry a flag through the Parcel.
   */
  private boolean restoredFlag = false;
  /**
   * -1 means no price has been computed. resetTotalPrice sets this value again, and toJSONFilePath
   * sends priceTotal only when total is above -0.001.
   */
  private double subTotal = -1;
  private double total = -1;  
  /**
   * Compound steps such as add plus file write or remove plus file delete synchronize on this
   * Vector, and getItems copies it under the same lock.
   */
  private Vector<CartItem> items;
  private HashMap<String, String> shippingAddress;
  private String promoCode;
  /**
   * Used here only to carry values through the Parcel.
   */
  private double savedSubTotal=0;
  private double savedTotal=0;
  private String shippingMethod = Cart.standardShipping;
  /**
   * Three promo code sources besides promoCode. toJSONFilePath sends one of them: a typed
   * promoCode first, then overlay, notification and deep link, in that order.
   */
  private String promoOverlayCode;
  private String deepLinkPromoCode;
  private String notificationPromoCode;
  private String clientVersion = "1.0";
  /**
   * Maps keys R0, R1 and so on to the GUIDs of earlier carts; the next key number is the current
   * entry count.
   */
  private JSONObject refCartIds = new JSONObject(); 
  /**
   * Set once newUpsellOrderIfNeed succeeds, so later calls return at once until
   * resetNewUpsellOrder.
   */
  private boolean newUpsellOrderCreated = false;
  /**
   * Item carrying the gift box upsell quantity: the first item not just for upsell, chosen by
   * addGiftBox on its first call.
   */
  private CartItem giftBoxItem = null;
  /** whether users' photos need to fill up the empty space. */
  private boolean faceDetectionEnabled = false;
  /**
   * Decides the preferences key prefix for this cart's GUID.
   */
  private CartType cartType = CartType.NormalPrint;
  /**
   * Sent only when isReorder is true and this id is not empty.
   */
  private String reorderId;
  private boolean isReorder = false;
  /**
   * Saved under selectPhoto_OverlayShown and sent as is_view_select_photo_overlay.
   */
  private boolean selectPhotoOverlayShown = false;
  private int initialSelectPhotoCount = 0;
  /**
   * Address validation state. Each field is mirrored to its own preferences key, and all of them
   * are sent inside address_validation_result.
   */
  private JSONObject originalAddress;
  private JSONObject correctedAddress;
  private JSONArray errorFields;
  private boolean correctedAccepted = false;
  private String footNotes;
  private String dpvFootNotes;
  private String devMatchMode;
  private int correctionsMode;
  private JSONArray additionalLogs;
  /**
   * Context used for cache paths; only the app constructor sets it, and a Cart rebuilt from a
   * Parcel leaves it unset.
   */
  private PurpleRainApp purpleRainApp;
  /**
   * Upsell customisations attached by toJSONFilePath for the matching products; held in memory
   * only.
   */
  private MugItem mugItem;
  private PillowItem pillowItem;
  private JournalItem journalItem;

  
  
  /**
   * Returns the cart for the current CartType, creating it on first use.
   */
  static public Cart getInstance()
  {
    return  Cart.CartHolder.getCurrentCart();
  } 
    
  /**
   * Loads the controller's list on first use and returns that same list every time; the add
   * methods use its first entry as the default size for new photos.
   */
  public static List<String> getSupportedSizes() {
    if (supportedSizesCache == null) {
      // cache
      supportedSizesCache = SizeTypeController.sharedController().getSupportedSizeTypes();
    }
    return supportedSizesCache;
  }
  
//** restore
  private void restorePromoCodes() {
    // Each code is read only when its key exists, so an absent key keeps the field's current value
    // rather than replacing it with an empty string.
    if (AppPreferences.instance().contains("cart_promo_overlay_code")) {
      promoOverlayCode = AppPreferences.instance().getString("cart_promo_overlay_code", "");
    }
    if (AppPreferences.instance().contains("cart_deepLink_promo_code")) {
      deepLinkPromoCode = AppPreferences.instance().getString("cart_deepLink_promo_code", "");
    }
    if (AppPreferences.instance().contains("cart_notification_promo_code")) {
      notificationPromoCode = AppPreferences.instance().getString("cart_notification_promo_code", "");
    }  
    if (AppPreferences.instance().contains("cart_promo_code")) {
      promoCode = AppPreferences.instance().getString("cart_promo_code", "");
    }
  }
  
  /**
   * Passing null to each setter also removes its preferences key.
   */
  private void clearPromoCodes() {
    setPromoOverlayCode(null);
    setNotificationPromoCode(null);
    setDeepLinkPromoCode(null);
    setPromoCode(null);
  }
  
  /**
   * Skipped when an address is already loaded. Otherwise it parses the JSON saved by
   * putShippingAddress; a parse error is reported and leaves the address as it was.
   */
  private void restoreShippingAddress() {
    if ( shippingAddress != null && shippingAddress.size() > 0) return;
    
    String savedString = AppPreferences.instance().getString("last_shipping_address", "");
    if( !savedString.isEmpty() )
    {
      try
      {
        JSONObject addrtmp = new JSONObject( savedString );
        shippingAddress = parseAddressMap( addrtmp );        
      }
      catch ( JSONException e )
      {
        ErrorReporter.sendExceptionToGA(e,"savedString: "+savedString);
      }
    }      
  }
  
  /**
   * Only the saved copy is removed; the in-memory shippingAddress is not touched.
   */
  private void removeLastShippingAddress() {
    // clear remembered address
    AppPreferences.instance().remove("last_shipping_address");
  }
  
  /**
   * Reloads each validation field its setter saved. Each read has its own try, so one unreadable
   * value leaves only that field unset, and an absent key keeps the field's current value.
   */
  private void restoreAddressValidation() {
    if (AppPreferences.instance().contains("cart_orignal_address")) {
      try {
        originalAddress = new JSONObject(AppPreferences.instance().getString("cart_orignal_address", null));
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
    }
    
    if (AppPreferences.instance().contains("cart_corrected_address")) {
      try {
        correctedAddress = new JSONObject(AppPreferences.instance().getString("cart_corrected_address", null));
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
    }
    
    if (AppPreferences.instance().contains("cart_error_fields")) {
      try {
        errorFields = new JSONArray(AppPreferences.instance().getString("cart_error_fields", null));
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
    }
    
    // Always read, with false when the key is absent.
    correctedAccepted = AppPreferences.instance().getBoolean("cart_is_corrected_accepted", false);
    
    if (AppPreferences.instance().contains("cart_footnotes")) {
      try {
        footNotes = AppPreferences.instance().getString("cart_footnotes", null);
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
    }
    
    if (AppPreferences.instance().contains("cart_dpvfootnotes")) {
      try {
        dpvFootNotes = AppPreferences.instance().getString("cart_dpvfootnotes", null);
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
    }
    
    if (AppPreferences.instance().contains("cart_dev_match_mode")) {
      try {
        devMatchMode = AppPreferences.instance().getString("cart_dev_match_mode", null);
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
    }
    
    if (AppPreferences.instance().contains("cart_corrections_mode")) {
      try {
        correctionsMode = AppPreferences.instance().getInt("cart_corrections_mode", -1);
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
    }
    
    if (AppPreferences.instance().contains("additional_logs")) {
      try {
        additionalLogs = new JSONArray(AppPreferences.instance().getString("additional_logs", null));
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
    }
  }
  
  /**
   * Builds the path of one item's cache file: base, then the current cart GUID folder, then name
   * plus .psl. Base is the app's CartItems file path, or a cache directory when that path is
   * empty. The GUID comes from getInstance, so a new GUID means a new folder. Example: GUID ABC
   * and name 123 give .../CartItems/ABC/123.psl.
   */
  public static String getCartCachePath(Context context, String guid)
  {
    String cacheBasePath = context.getFileStreamPath("CartItems").getPath();

    String returnPath;
    if (cacheBasePath == null || cacheBasePath.isEmpty()) {
      // Fall back to a path on the sdcard if we weren't able to get an internal
      // path.
      // This path may either be in the internal storage sandbox, or on the
      // external storage if it has higher capacity.
      File baseDir = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
          && AndroidUtils.isExternalStorageRemovable() ? context.getCacheDir() : AndroidUtils.getExternalCacheDir(context);
      // The external cache directory is used unless external storage is both unmounted and
      // removable; in that case the internal cache directory is used.
      returnPath = baseDir.getPath();
    } else {
      returnPath = cacheBasePath;
    }

    returnPath += "/"+getInstance().getGuid()+"/";
    
    return returnPath + guid + ".psl";
  }

  /**
   * Same base and GUID folder as the item files, with the fixed file photoFrame/photoFrames.json
   * below it; no directory is created here.
   */
  public static String getPhotoFramesCachePath(Context context) {
    String cacheBasePath = context.getFileStreamPath("CartItems").getPath();

    String returnPath;
    if (cacheBasePath == null || cacheBasePath.isEmpty()) {
      // Fall back to a path on the sdcard if we weren't able to get an internal
      // path.
      // This path may either be in the internal storage sandbox, or on the
      // external storage if it has higher capacity.
      File baseDir = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
              && AndroidUtils.isExternalStorageRemovable() ? context.getCacheDir() : AndroidUtils.getExternalCacheDir(context);
      returnPath = baseDir.getPath();
    } else {
      returnPath = cacheBasePath;
    }

    returnPath += "/"+getInstance().getGuid()+"/";

    return  returnPath + "photoFrame/" + "photoFrames" + ".json";
  }

  /**
   * Unlike the item path, mug data sits directly under the base folder rather than per cart GUID.
   * The directory is created when missing, and the returned path ends with a slash.
   */
  public static String getMugCachePath(Context context) {
    String catchBasePath = context.getFileStreamPath("CartItems").getPath();

    String returnPath;
    if (catchBasePath == null || catchBasePath.isEmpty()) {
      File baseDir = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && AndroidUtils.isExternalStorageRemovable()
              ? context.getCacheDir()
              : AndroidUtils.getExternalCacheDir(context);
      returnPath = baseDir.getPath();
    } else {
      returnPath = catchBasePath;
    }
    returnPath += "/";

    returnPath += "mug/";

    File file = new File(returnPath);
    if (!file.exists()) {
      file.mkdirs();
    }

    return returnPath;
  }

  /**
   * Same layout as the mug path, using a pillow folder that is created when missing.
   */
  public static String getPillowCachePath(Context context) {
    String catchBasePath = context.getFileStreamPath("CartItems").getPath();

    String returnPath;
    if (catchBasePath == null || catchBasePath.isEmpty()) {
      File baseDir = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && AndroidUtils.isExternalStorageRemovable()
              ? context.getCacheDir()
              : AndroidUtils.getExternalCacheDir(context);
      returnPath = baseDir.getPath();
    } else {
      returnPath = catchBasePath;
    }
    returnPath += "/";

    returnPath += "pillow/";

    File file = new File(returnPath);
    if (!file.exists()) {
      file.mkdirs();
    }

    return returnPath;
  }

  /**
   * Same layout as the mug path, using a journal folder that is created when missing.
   */
  public static String getJournalCachePath(Context context) {
    String catchBasePath = context.getFileStreamPath("CartItems").getPath();

    String returnPath;
    if (catchBasePath == null || catchBasePath.isEmpty()) {
      File baseDir = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && AndroidUtils.isExternalStorageRemovable()
              ? context.getCacheDir()
              : AndroidUtils.getExternalCacheDir(context);
      returnPath = baseDir.getPath();
    } else {
      returnPath = catchBasePath;
    }
    returnPath += "/";

    returnPath += "journal/";

    File file = new File(returnPath);
    if (!file.exists()) {
      file.mkdirs();
    }

    return returnPath;
  }
  
  /**
   * Deletes the item's .psl file in the current GUID folder when it exists as a regular file;
   * errors are reported, never thrown.
   */
  private void deleteCartCacheFile( String fileName )
  {
    try
    {
      String path = getCartCachePath(purpleRainApp, fileName);
      File file = new File(path);
      if (file.exists() && file.isFile()) {
        file.delete();
      }
    }
    catch ( Exception ex )
    {
      ErrorReporter.error(ex.toString());
    }
  }
  
  /**
   * Serialises the item with exportJSONObject and writes it to its cache path. Several CartItem
   * setters call this so each change reaches disk. It returns false instead of throwing on any
   * failure.
   */
  public boolean CartItem2File(CartItem item) {
    try {
      JSONObject json = item.exportJSONObject();
      return JsonFileUtils.saveJSONToFile(getCartCachePath(purpleRainApp, item.getItemID()), json);
    }
    catch ( Exception e )
    {
      ErrorReporter.sendExceptionToGA(e);
      return false;
    }
  }
  
  /**
   * Clears the copy-order flag stored on the client.
   */
  public void ClearCopyOrderInfo()
  {
    try
    {
      // Removes the flag set by setCopyOrderStartInfo; nothing happens when it is absent.
      if ( AppPreferences.instance().contains(copyOrderStoredKey) ) {
        AppPreferences.instance().remove(copyOrderStoredKey);
      }
    }
    catch ( Exception ex )
    {
      ErrorReporter.error(ex.toString());
    }
  }
  
  /**
   * True from setCopyOrderStartInfo until ClearCopyOrderInfo; false when reading fails.
   */
  public boolean ExistCopyOrderInfo()
  {
    boolean result=false;
    try
    {
     
      return AppPreferences.instance().getBoolean(copyOrderStoredKey, false);
    }
    catch ( Exception ex )
    {
      ErrorReporter.error(ex.toString());
    }    
    return result;
  }
  
  /**
   * Counts over the cart from getInstance and is true only when there are items and their
   * quantities do not sum to 0.
   */
  public boolean HasPrintCount(){
    boolean hasPrintCount=false;
    int cartCounts=0;
    List<CartItem> cartItemsAll =  getInstance().getItems();
    for(int i=0;i<cartItemsAll.size();++i)
    {
      CartItem item = cartItemsAll.get(i);
      for(String str : item.getSizeList())
      {
        cartCounts+=item.getQuantity(str);
      }
    }
    
    if(cartItemsAll.size()==0||cartCounts==0)
      hasPrintCount=false;
    else
      hasPrintCount=true;
    return hasPrintCount;
  }
  
  /**
   * Writes raw JSON as an item cache file; reOrder uses it to keep each reordered item in the
   * order's own JSON form.
   */
  public boolean JSONItem2File(String filename, JSONObject itemJSON) {
    try {
      return JsonFileUtils.saveJSONToFile(getCartCachePath(purpleRainApp, filename), itemJSON);
    }
    catch(Exception ex) {
      ThrowableExtension.printStackTrace(ex);
      ErrorReporter.sendExceptionToGA(ex);
      return false;
    }
  }

  /**
   * Appends the line and saves the whole array as text under additional_logs;
   * clearAddressValidation empties both.
   */
  public void addAdditionaAddressLog(String log) {
    if (additionalLogs == null) {
      additionalLogs = new JSONArray();
    }
    
    try {
      additionalLogs.put(log);
      if (additionalLogs != null) {
        AppPreferences.instance().putString("additional_logs", additionalLogs.toString());
      }
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
    }
    
  }
  
  /**
   * Parses cache-file JSON into an item and adds it. Returns false for null input, a failure, or
   * an object already in the list; no cache file is written.
   */
  @SuppressLint("SimpleDateFormat")
  public boolean addCartItemFromJson(JSONObject json) {
    if (json == null)
      return false;
    try {
      CartItem item = new CartItem(json);
      return addItem(item);
    }
    catch (Exception ex) {
      ErrorReporter.sendExceptionToGA(ex);
      return false;
    }
  }
  
  /**
   * Parses an item in the order format, where sizes sit under a sizes object and the source key is
   * itemSource. An itemUploadTime marks the photo uploaded without the 14-day check. No uri,
   * dimensions or face data are read here.
   */
  @SuppressLint("SimpleDateFormat")
  public boolean addCartItemFromJsonReorder(JSONObject json) {
    if (json == null)
      return false;
    try {
      List<String> sizes = getSupportedSizes();
      CartItem item = new CartItem();  
      item.selectedPhoto = new PhotoUploadInfo();
        
      // A missing sizes object throws, and the item is not added.
      JSONObject cartItemSizes = json.getJSONObject("sizes");
      for ( String size : sizes )
      {
        if ( cartItemSizes.isNull(size) ) continue;
        JSONObject cartItemSize = cartItemSizes.getJSONObject(size);
        if ( cartItemSize != null ) {
          if ( !applySizeJson(item, size, cartItemSize) ) {
            ErrorReporter.error("Failed to parse size " + size + "to json.");
          }
        }
      }
      
      if ( !json.isNull("useQuantityRecord") )
        item.setUseQuantityRecord( json.getInt("useQuantityRecord") );
      
      if( !json.isNull( "itemID" ) )
        item.itemID = json.getString( "itemID" );
      if( !json.isNull( "itemID" ) )
      {
        item.itemID = json.getString( "itemID" );
      }
      if( !json.isNull( "itemUploadTime" ) )
      {
        item.selectedPhoto.uploadCompleted = true;
        item.selectedPhoto.uploadTime = json.getString( "itemUploadTime" );
      }
      
      if( !json.isNull( "itemSource" ) )
      {
        String sourceStr = json.getString("itemSource");
        try {
          item.selectedPhoto.source = Source.values()[Integer.parseInt(sourceStr)];               
        }catch(Exception ex) {
          try {
            item.selectedPhoto.source = Source.Local;
            // Legacy way, iterate everything
            for ( Source tmp: Source.values())
              if ( tmp.name().compareToIgnoreCase(sourceStr) == 0 ){
                item.selectedPhoto.source = tmp;
                break;
              }
          } catch(Exception ex2) {
            // All fail, set to local. 
            item.selectedPhoto.source = Source.Local;
          }
        }
      }   
      // Copied after parsing so the item's source matches the photo's, which stays unset when
      // itemSource is absent.
      item.source=item.selectedPhoto.source;
      
      return addItem(item);
    }
    catch (Exception ex) {
      ErrorReporter.sendExceptionToGA(ex);
      return false;
    }
  }

  /**
   * Overload that always queues the photo for face detection.
   */
  public CartItem addFreePrintsPhoto(String uri, String fallback, String thumbFile, Photo photo)
  {
    return addFreePrintsPhoto(uri, fallback, thumbFile, photo, true);
  }
  
  /**
   * Returns the existing item whose itemID equals the photo's id. Otherwise it builds a FreePrints
   * item with one print of the first supported size and adds it. Face detection is queued in both
   * cases when detectFace is true.
   */
  public CartItem addFreePrintsPhoto(String uri, String fallback, String thumbFile, Photo photo, boolean detectFace)
  {    
    CartItem item = getItemByItemID(photo.id);
    if ( item == null ) 
    {
      item = new CartItem();
      item.itemID =CartItem.getItemIDByPhoto(photo);
      item.uri = uri;
      item.uriFallBack = fallback;
      item.source=Source.FreePrints;
      item.preview = thumbFile;
      item.selectedPhoto = new PhotoUploadInfo();
      item.selectedPhoto.source = Source.FreePrints;
      // setQuantity with true saves the cache file here, and CartItem2File saves it again below
      // once useQuantityRecord is known.
      item.setQuantity( getSupportedSizes().get(0), 1 , true );  
      item.imageWidth = photo.width;
      item.imageHeight = photo.height;
      item.clientOrientation=photo.tag_orientation;
      item.imageSize = photo.size;
      item.imageCheckSum = photo.checkSum;
      
      // Adding, charging the free allowance and writing the file happen under the items lock. The
      // item is added first, but its record is still 0, so it does not lower the count it is
      // checked against. Example: with 5 free prints and 4 already recorded, 1 remains, so a
      // non-square photo gets record 1 and the next one gets 0.
      synchronized (items)
      {    
        items.add( item );          
        if ( getRemainFreeQuartity() > 0 && !item.isSquare() )
          item.setUseQuantityRecord(1);
        else
          item.setUseQuantityRecord(0);
  
        // Create file
        if ( !CartItem2File(item) ) 
          ErrorReporter.error("can't create cart item cache file with carititem:"+item.uri);
      }    
    }

    if ( detectFace ) {        
      FaceDetectionManager.getsInstance().addPhoto(photo);        
    }
    
    return item;     
  }
  
  // Generates a CartItem for the PCU page
  public CartItem addFreePrintsPhotoforPCU(String uri, String fallback, String thumbFile, Photo photo,boolean detectFace)
  {
    // Always creates a new item with a time-salted id, so the same photo can appear in several PCU
    // items; otherwise the steps match addFreePrintsPhoto.
    CartItem item;
    item = new CartItem();
    item.itemID =CartItem.getItemIDByPhotoAndTime(photo);
    item.uri = uri;
    item.uriFallBack = fallback;
    item.source=Source.FreePrints;
    item.preview = thumbFile;
    item.selectedPhoto = new PhotoUploadInfo();
    item.selectedPhoto.source = Source.FreePrints;
    item.setQuantity( getSupportedSizes().get(0), 1 , true );  
    item.imageWidth = photo.width;
    item.imageHeight = photo.height;
    item.clientOrientation=photo.tag_orientation;
    item.imageSize = photo.size;
    item.imageCheckSum = photo.checkSum;
    
    synchronized (items)
    {    
      items.add( item );          
      if ( getRemainFreeQuartity() > 0 && !item.isSquare() )
        item.setUseQuantityRecord(1);
      else
        item.setUseQuantityRecord(0);
      // Create file
      if ( !CartItem2File(item) ) 
        ErrorReporter.error("can't create cart item cache file with carititem:"+item.uri);
    }    

    if ( detectFace ) {        
      FaceDetectionManager.getsInstance().addPhoto(photo);        
    }
    
    return item;     
  }
  
  
  
  /**
   * On the first call, the first item not marked just for upsell becomes the carrier and is kept;
   * that item's quantity for the given id is then set to 1.
   */
  public void addGiftBox(String frameID) {
    if (giftBoxItem == null) {
      for (CartItem item : items) {
        if (!item.isJustForUpsell()) {
          giftBoxItem = item;
          break;
        }
      }
    }
    
    giftBoxItem.setFrameUpsellQuantity(frameID, 1);
  }
  
  /**
   * Returns false for an object already in the list. contains uses equals, which CartItem does not
   * override, so a different object with the same itemID is still added. No cache file is written.
   */
  public boolean addItem( CartItem item )
  {
    if( items.contains( item ) )
    {
      return false;
    }
    synchronized (items)
    {    
      return items.add( item );    
    }
  }
  
  /**
   * Saved order history, persisted as one serialized file named order_list.
   */
  private LinkedList<OrderRecord> orderInfoList=new LinkedList<OrderRecord>();
  /**
   * Records an order and replaces any record with the same order id in place; records without an
   * id are ignored. Example: with records A, B and C, an updated B is removed at index 1 and the
   * new one is inserted at index 1, while a new D is appended. The list is saved after every
   * change.
   */
  public void addOrderInfo(OrderRecord orderRecord)
  {
    CartOrderSummary orderinfo=orderRecord.getOrderinfo();
    HolidayCardSummary holidaycardSummary = orderRecord.getHolidayCardSummary();
    
    if ((!orderRecord.isHolidayCard() && (orderinfo == null || orderinfo.orderId == null))
        || (orderRecord.isHolidayCard() && (holidaycardSummary == null || holidaycardSummary.orderID == null)))
    {
      return;
    }
    int oldIndex = -1;
    if( !orderRecord.isHolidayCard() )
    {
      // Check if this is exists. We should start remove from here.
      for ( int i = 0; i < orderInfoList.size(); ++i )
      {
        OrderRecord old = orderInfoList.get(i);
        CartOrderSummary oldInfo = old.getOrderinfo();
        if ( oldInfo != null && oldInfo.orderId != null && oldInfo.orderId.equals(orderinfo.orderId) ) {
          orderInfoList.remove(old);
          oldIndex = i;
          break;
        }
      }
    }
    else
    {
      for (int i = 0; i < orderInfoList.size(); i++)
      {
        OrderRecord record = orderInfoList.get(i);
        HolidayCardSummary oldSummary = record.getHolidayCardSummary();
        if (oldSummary != null && oldSummary.orderID != null
            && oldSummary.orderID.equals(holidaycardSummary.orderID))
        {
          orderInfoList.remove(record);
          oldIndex = i;
          break;
        }
      }
    }
    
    // After the removal the list is one shorter, so oldIndex is at most its size and inserting
    // there is valid.
    if ( oldIndex >= 0 && oldIndex <=orderInfoList.size() )
      orderInfoList.add(oldIndex, orderRecord);
    else
      orderInfoList.add(orderRecord);
    
    // save to file
    FileStorage.saveSerializableObjectToFile(orderInfoList, "order_list" );
  }
  
  /**
   * Overload that always queues the photo for face detection.
   */
  public CartItem addPhoto(String uri, String fallback, String thumbFile, Photo photo)
  {
    return addPhoto(uri, fallback, thumbFile, photo, true);
  }
  
  /**
   * Finds an existing item by uri rather than by id. A new item keeps the photo's timestamps, its
   * quantity is set without saving, and the single save happens inside the lock. DropboxListAll
   * photos are stored with the Dropbox source.
   */
  public CartItem addPhoto( String uri, String fallback, String thumbFile, Photo photo, boolean detectFace )
  {    
    CartItem item = getItemByUri(uri);
    if ( item == null ) 
    {
      item = new CartItem();
      item.itemID =CartItem.getItemIDByPhoto(photo);
      item.uri = uri;
      item.uriFallBack = fallback;
      item.source=(photo.from==Source.DropboxListAll?Source.Dropbox:photo.from);
      item.preview = thumbFile;
      item.selectedPhoto = new PhotoUploadInfo();
      item.selectedPhoto.source = photo.from==Source.DropboxListAll ? Source.Dropbox : photo.from;
      item.setQuantity( getSupportedSizes().get(0), 1 , false );  
      item.imageWidth = photo.width;
      item.imageHeight = photo.height;
      item.clientOrientation=photo.tag_orientation;
      item.createdTime = photo.timestamp;
      item.lastModified = photo.lastmodified;
      item.imageSize = photo.size;
      item.imageCheckSum = photo.checkSum;
      
      synchronized (items)
      {    
        items.add( item );          
        if ( getRemainFreeQuartity() > 0 && !item.isSquare() )
          item.setUseQuantityRecord(1);
        else
          item.setUseQuantityRecord(0);
  
        // Create file
        if ( !CartItem2File(item) ) 
          ErrorReporter.error("can't create cart item cache file with carititem:"+item.uri);
      }    
    }

    if ( detectFace ) {        
      FaceDetectionManager.getsInstance().addPhoto(photo);        
    }
    
    return item;     
  }
  
  // Generates a CartItem for the PCU page
  public CartItem addPhotoforPCU( String uri, String fallback, String thumbFile, Photo photo, boolean detectFace )
  {    
    // Always creates a new item with a time-salted id; the source is copied straight from the
    // photo, without mapping DropboxListAll.
    CartItem item;
    item = new CartItem();
    //确定PCU创建的图片ID不同于其他用于创建JS CartItem的ID
    item.itemID =CartItem.getItemIDByPhotoAndTime(photo);
    item.uri = uri;
    item.uriFallBack = fallback;
    item.source=photo.from;
    item.preview = thumbFile;
    item.selectedPhoto = new PhotoUploadInfo();
    item.selectedPhoto.source = photo.from;
    item.setQuantity( getSupportedSizes().get(0), 1 , false );  
    item.imageWidth = photo.width;
    item.imageHeight = photo.height;
    item.clientOrientation=photo.tag_orientation;
    item.createdTime = photo.timestamp;
    item.lastModified = photo.lastmodified;
    item.imageSize = photo.size;
    item.imageCheckSum = photo.checkSum;
    
    synchronized (items)
    {    
      items.add( item );          
      if ( getRemainFreeQuartity() > 0 && !item.isSquare() )
        item.setUseQuantityRecord(1);
      else
        item.setUseQuantityRecord(0);

      // Create file
      if ( !CartItem2File(item) ) 
        ErrorReporter.error("can't create cart item cache file with carititem:"+item.uri);
    }    

    if ( detectFace ) {        
      FaceDetectionManager.getsInstance().addPhoto(photo);        
    }
  
    return item;     
  }
    
  /**
   * Applies one size's JSON to an item without saving. It sets the finish (defaulting by size
   * type) and the count (default 0), and builds a new crop only when relativeZoom is present.
   * grayed is read before filterEffect, so when both exist filterEffect wins. Returns false when a
   * value has the wrong type.
   */
  private static boolean applySizeJson( CartItem item, String size, JSONObject sizeJson )
  {
    if ( sizeJson == null ) return false;
    
    try {
      int count = !sizeJson.isNull("count") ? sizeJson.getInt("count") : 0;
      String finish = !sizeJson.isNull("finish") ? sizeJson.getString("finish") : 
        (SizeTypeController.sharedController().getSmallSizeTypes().contains(size)?glossyFinish:matteFinish);
      // setFinish normalises the finish, and the count is put raw, so no limit alert or finish
      // reset happens.
      item.setFinish(size, finish);
      item.putQuantityValue(size, count );
      if ( !sizeJson.isNull("relativeZoom") ) {
        ImageMeta meta = new ImageMeta();
        
        meta.zoom = (float)sizeJson.getDouble("relativeZoom");

        if ( !sizeJson.isNull( "rotate" ) ) 
          meta.rotate = (float)sizeJson.getDouble("rotate");
        if ( !sizeJson.isNull("grayed") ) 
          meta.filterEffect = sizeJson.getBoolean("grayed") ? ImageMeta.FILTER_GRAY : ImageMeta.FILTER_NONE;
        if ( !sizeJson.isNull("relativeOffsetX") ) 
          meta.offsetX = (float)sizeJson.getDouble("relativeOffsetX");
        if ( !sizeJson.isNull("relativeOffsetY") ) 
          meta.offsetY = (float)sizeJson.getDouble("relativeOffsetY");
        if ( !sizeJson.isNull("flipped") ) 
          meta.flipped = sizeJson.getBoolean("flipped");
        if ( !sizeJson.isNull("filterEffect") ) 
          meta.filterEffect = sizeJson.getInt("filterEffect");
        if ( !sizeJson.isNull("bdr") ) 
          meta.frameWidth = (float)sizeJson.getDouble("bdr");
        item.setEditInfoNoSave(size, meta);
      }
    }
    catch ( Exception e )
    {
      ErrorReporter.error(e.toString());
      return false;
    }    
    
    return true;
  }
  
  //** main interfaces
  public void clear()
  {
    // The holder reference is dropped first, but the remaining steps still run on this object; the
    // next getInstance builds a new cart of the same type from preferences. Items leave memory
    // only, and their cache files are not deleted here.
    Cart.CartHolder.clearCurrentCart();
    if ( items != null ) {
      items.clear();
    }    
    removeRefCartIDs();   
    rememberSwitchValue = Account.getRememberSwitchValue();    
    BaseGalleryProvider.clearLatestSelectInfo();
    resetTotalPrice();
    UpsellManager.getInstance().setPOUrlfromLastCheckout(null);
    isReorder = false;
    reorderId = null;
    removeShippingMethod();
    clearPromoCodes();
    deleteUpsellingFiles();
  }
  
  /**
   * Drops the cart from the holder and resets prices, but keeps the items, promo codes, shipping
   * method and gallery selection on this object.
   */
  public void clearExceptLastSelected()
  {
    Cart.CartHolder.clearCurrentCart();
    rememberSwitchValue = Account.getRememberSwitchValue();    
    resetTotalPrice();
    UpsellManager.getInstance().setPOUrlfromLastCheckout(null);    
  }
  
  /**
   * Empties the history in memory and deletes its file.
   */
  public void clearCachedOrderInfo() {
    orderInfoList.clear();
    FileStorage.deleteFile("order_list");
  }

  /**
   * Clears the map in memory and deletes its file even when the map was already null.
   */
  public void clearFinalUpsellingResult() {
    if (finalUpsellingResult != null) {
      finalUpsellingResult.clear();
    }

    FileStorage.deleteFile("cart_upselling_final_result");
  }
  
  /**
   * Removes only the first gift box id found on the carrier item; giftBoxItem itself stays set.
   */
  public void clearGiftBox() {
    if (giftBoxItem != null) {
      for (String frameId : giftBoxItem.getFrameUpsellList()) {
        if (UpsellProductRegistry.getInstance().isGiftBoxUpsellType(frameId)) {
          giftBoxItem.deleteFrameUpsellQuantity(frameId);
          return;
        }
      }
    }
  }

  public void clearJournalItem() {
    journalItem = null;
  }

  public void clearMugItem() {
    mugItem = null;
  }

  /**
   * Empties upsellingData, both result maps and their files, saves the now empty set as the photo
   * box check states, then deletes the upselling files again.
   */
  public void clearPhotoBoxCheckState() {
    removeUpsellingData();
    clearUpsellingResult();
    clearFinalUpsellingResult();
    savePhotoBoxCheckStates(upsellingData);
    deleteUpsellingFiles();
  }

  public void clearPillowItem() {
    pillowItem = null;
  }

  /**
   * Removes both the campaign value and its expiry from preferences.
   */
  public void clearUTM() {
    AppPreferences.instance().remove("utm_expiry");
    AppPreferences.instance().remove("utm");
  }
  
  /**
   * True when the given key, such as R0, is present in refCartIds.
   */
  public boolean containCartIdx(String refIDs){
    if( refCartIds == null || !refCartIds.has(refIDs) )
      return false;
    return true;
  }
  
  /**
   * Starts a follow-up cart from the current items. The old GUID is recorded under the next R key,
   * and just-for-upsell items are deleted. Other items get that key as cartIdx when they had none
   * and lose their upsell lines. Promo codes are cleared and a new GUID is made, after which the
   * items are saved again into the new GUID folder. Example: with two earlier references the key
   * is R2.
   */
  public boolean copyOrder() {
    try {
      String oldCartID=getInstance().getGuid();
      if (refCartIds == null) 
        refCartIds=new JSONObject();

      // The key number is the current reference count, so keys run R0, R1, R2 as long as none are
      // removed.
      String refID=String.format(Locale.getDefault(),"R%d",refCartIds.length()); 
      saveRefCartIDs(refID, oldCartID);
      setCopyOrderStartInfo();
      clearGiftBox();
      //remove Just for upsell items
      List<CartItem> items = Cart.getInstance().getItems();
      for( CartItem item : items )
      {
        if(item.isJustForUpsell()){
          Cart.getInstance().deleteItem(item);
        }else{
          if(TextUtils.isEmpty(item.getCartIdx()))
            item.setCartIdx(refID);
          item.clearFrameUpsellList();
        }
      }
      // A new snapshot without the deleted items is taken for the re-save below.
      items = Cart.getInstance().getItems();
      
      getInstance().clearPromoCodes();
      CartChangeTracker.getInstance().saveCartChangedParams(getInstance().getGuid(), CartChangeReason.REASON_COPYORDER);
      // refreshCartGUID also clears the saved shipping address, address validation, upsell files
      // and shipping method.
      getInstance().refreshCartGUID();
      //resave all cart items
      for( CartItem item : items )
      {
        CartItem2File(item);
      }
      
      return true;      
    }
    catch ( Exception ex )
    {
      ErrorReporter.error(ex.toString());
    }
    
    return false;
  }
  
  /**
   * Deletes the item's cache file, removes the item and broadcasts cart_date_updated. An index out
   * of range throws inside the try and returns false. The file is looked up in the current GUID
   * folder.
   */
  public boolean deleteItem( int index )
  {
    try
    {
      CartItem tmp = items.get(index);
      if ( tmp != null ) {
        synchronized (items)
        {
          deleteCartCacheFile(tmp.getItemID());
          items.remove(index);          
          
          Intent intent = new Intent();
          intent.setAction( "cart_date_updated" );
          LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(intent);
        }        
      }
      
      return true;
    }
    catch ( Exception ex )
    {
    }
    
    return false;
  }
  
  /**
   * Returns true even when the item was not in the list; only an exception gives false.
   */
  public boolean deleteItem(CartItem cartItem) {
    try {
      synchronized (items) {
        this.deleteCartCacheFile(cartItem.getItemID());
        items.remove(cartItem);

        Intent intent = new Intent();
        intent.setAction("cart_date_updated");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(intent);
      }
      return true;
    } catch (Exception ex) {
      
    }
    return false;
  }

  /**
   * Removes the size's quantity only, leaving its finish and crop entries, then rewrites the cache
   * file so the size disappears from it.
   */
  public boolean deleteItemSize(CartItem item, String size) {
    boolean func_result = false;
    try {
      synchronized (items) {
        if (item.quantities.containsKey(size)) {
          item.quantities.remove(size);
        }

        CartItem2File(item);
      } // end of synchronized

      func_result = true;
    } catch (Exception ex) {
      ErrorReporter.error(ex.toString());
    }

    return func_result;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }
  
  /**
   * Loops over a snapshot and deletes through getInstance, so the items are removed from the
   * current cart.
   */
  public void filterJustForUpsellItems()
  {    
    for ( CartItem item : getItems() )
    {
      if ( item.isJustForUpsell() )
      {
        Cart.getInstance().deleteItem( item );
      }
    }
  }
  
  /**
   * Removes at most the first holiday card record from the stored list and returns that same list.
   * The loop breaks right after the removal, so the iterator is not used again. The change is not
   * saved to order_list.
   */
  public LinkedList<OrderRecord> filterHolidayCardOrder()
  {
    if (orderInfoList == null)
      return null;
    for (OrderRecord record : orderInfoList) {
      if (record.holidayCard) {
        orderInfoList.remove(record);
        break;
      }
    }
    return orderInfoList;
  }

  /**
   * Keeps only results whose ids are in upsellIds, and a null set clears them all. The map is
   * saved when anything remains, and its file is deleted otherwise.
   */
  public void filterUselessUpsellingResult(Set<String> upsellIds) {
    if (upsellingResult != null) {
      if (upsellIds == null) {
        upsellingResult.clear();
        return;
      }
      Iterator<String> keys = upsellingResult.keySet().iterator();
      while (keys.hasNext()) {
        if (!upsellIds.contains(keys.next())) {
          keys.remove();
        }
      }
    }

    if ( upsellingResult != null && upsellingResult.size() > 0 )
    {
      FileStorage.saveSerializableObjectToFile(upsellingResult, "cart_upselling_result");
    } else {
      FileStorage.deleteFile("cart_upselling_result");
    }
  }

  /**
   * Builds an Address from the stored map, or returns null when the map is empty. via and numero
   * civico are read only for the IT region. An unparsable referredFromId is skipped and the rest
   * is still returned.
   */
  public Address getAddressObj() {
    try 
    {
      if ( shippingAddress != null && shippingAddress.size() > 0){ 
      Address addr = new Address();
      
      addr.firstName = shippingAddress.get(Cart.firstNameKey);  
      addr.lastName = shippingAddress.get(Cart.lastNameKey);
      
      addr.address1 = shippingAddress.get(Cart.address1Key);
      if (RegionConfig.isIT()) {
        if (shippingAddress.containsKey(Cart.viaKey)) {
          addr.via = shippingAddress.get(Cart.viaKey);
        }
        
        if (shippingAddress.containsKey(Cart.numeroCivicoKey)) {
          addr.numeroCivico = shippingAddress.get(Cart.numeroCivicoKey);
        }
      }
      
      addr.address2 = shippingAddress.get(Cart.address2Key);      
      addr.city = shippingAddress.get(Cart.cityKey);
      
      addr.county = shippingAddress.get(Cart.countyKey);
      addr.state = shippingAddress.get(Cart.stateKey);
      addr.zip = shippingAddress.get(Cart.zipCodeKey);
      
      addr.phone = shippingAddress.get(Cart.phoneKey);
      addr.referredFromText = shippingAddress.get(Cart.referredFromOtherTextKey);
      try
      {
        if( shippingAddress.containsKey(Cart.referredFromIdKey) )
          addr.referredFromId = Integer.parseInt(shippingAddress.get(Cart.referredFromIdKey));          
      }
      catch ( Exception ex )
      {
        ThrowableExtension.printStackTrace(ex);
      }
      
      return addr;
      }
    }
    catch ( NumberFormatException ex ) {
      ThrowableExtension.printStackTrace(ex);
      return null;
    }
    return null;
  }
  
  public int getCount(){
    if(items!=null)
    return items.size();
    else{
      return 0;
    }
  }
  public String getGuid() {
    return guid;
  }
  
  public int getInitialSelectPhotoCount() {
    return initialSelectPhotoCount;
  }
  
  /**
   * Linear scan by index outside the items lock; the try around get covers the list shrinking
   * between the size check and the get.
   */
  public CartItem getItemByItemID( String itemID ) {
    for ( int i = 0; i < items.size(); ++i ) 
    {
      CartItem tmp = null;
      try
      {
        tmp = items.get(i);
      }
      catch ( Exception ex )
      {}
      
      if( tmp != null && tmp.itemID != null && tmp.itemID.equals(itemID) ) {
        return tmp;
      }                       
    }
    return null;
  }

  /**
   * Same scan as getItemByItemID, matching photoId instead of itemID.
   */
  public CartItem getItemByPhotoId( String pid )
  {
    for ( int i = 0; i < items.size(); ++i ) {      
      CartItem tmp = null;
      try
      {
        tmp = items.get(i);
      }
      catch ( Exception ex )
      {}
      if ( tmp != null && tmp.photoId != null && tmp.photoId.equals(pid) ) {
        return items.get(i);
      }                       
    }
    return null;
  }

  /**
   * A null uri returns null at once; otherwise the scan works like getItemByItemID.
   */
  public CartItem getItemByUri( String uri )
  {
    if ( uri == null ) return null;
    
    for ( int i = 0; i < items.size(); ++i ) 
    {
      CartItem tmp = null;
      try
      {
        tmp = items.get(i);
      }
      catch ( Exception ex )
      {}
      
      if( tmp != null && tmp.uri != null && tmp.uri.equals(uri) ) {
        return tmp;
      }                       
    }
    return null;
  }

  /**
   * Copies the list under the lock and wraps the copy as read-only, so callers can iterate while
   * other code adds or removes items; the items themselves are shared.
   */
  public List<CartItem> getItems()
  {
    synchronized (items) {
      return Collections.unmodifiableList(new ArrayList<CartItem>(items));
    }
  }

  /**
   * Filters a snapshot, so the result does not change when items change later.
   */
  public List<CartItem> getNoJustForUpsellItems()
  {
    ArrayList<CartItem> result = new ArrayList<CartItem>();
    for ( CartItem item : getItems() )
    {
      if ( !item.isJustForUpsell() )
      {
        result.add(item);
      }
    }
    return result;
  }

  /**
   * Returns the live list; changes made by callers are kept in memory but not saved.
   */
  public LinkedList<OrderRecord> getOrderInfoList()
  {
    return orderInfoList;
  }

  /**
   * Returns null when no item has that id.
   */
  public PhotoUploadInfo getPhotoByItemID( String itemID )
  {
    CartItem item = getItemByItemID(itemID);
    return item != null ? item.selectedPhoto : null;
  }
  
  public JSONObject getPhotoFramesInfo()
  {
    JSONObject object = null;
    try {
      object = new JSONObject();
      for (CartItem item : getItems()) {
        List<String> itemSizes = item.getSizeList();
        if ( itemSizes == null ) continue;
        String itemID = item.getItemID();
        for (String size : itemSizes) {
          if ( SizeTypeController.isEaselType(size) ) continue;
          float frameWidth = 0f;
          ImageMeta meta = item.getEditInfo(size);
          if ( meta != null ) frameWidth = meta.frameWidth;
          object.put(String.format("%s\uff0d%s", itemID, size), frameWidth);
        }
      }
    } catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
    return object;
  }

  /**
   * Total prints over every item and every size.
   */
  public int getPrintsCount()
  {
    int ret = 0;
    
    for ( CartItem i : getItems() ) 
    {
      ret += i.getAllSizePrintCount();
    }
    
    return ret;
  }

  /**
   * Returns an empty string instead of null.
   */
  public String getPromoCode() {
    if (TextUtils.isEmpty(promoCode)) {
      return "";
    }
    return promoCode;
  }

  /**
   * The account's free allowance minus the items already counted against it; the result is
   * negative when more items are counted than allowed. Example: an allowance of 10 with three
   * counted items gives 7.
   */
  public int  getRemainFreeQuartity()
  {
    int sum=0;
    for(CartItem item:getItems()){
      sum+=item.getUseQuantityRecord(); 
    }

    return Account.getFreeCount()-sum;
  }
  
  public HashMap<String, String> getShippingAddress() {
    return shippingAddress;
  }
  
  public String getShippingMethod() {
    return shippingMethod;
  }
  
  public double getTotal() {
    return total;
  }

  /**
   * An item is added once per upsell id with a positive quantity, so an item with two bought
   * upsells appears twice.
   */
  public List<CartItem> getUpsellItems() {
    List<CartItem> upsellItems = new ArrayList<CartItem>();
    List<CartItem> items = getItems();
    for (int i = 0; i < items.size(); i++) {
      CartItem item = items.get(i);
      List<String> frameUpsellList = item.getFrameUpsellList();
      for (int j = 0; j < frameUpsellList.size(); j++) {
        if (item.getFrameUpsellQuantity(frameUpsellList.get(j)) > 0) {
          upsellItems.add(item);
        }
      }
    }
    return upsellItems;
  }

  /**
   * Same as the overload above, but only upsell ids of the given type count.
   */
  public List<CartItem> getUpsellItems(UpsellType upsellType)
  {
    List<CartItem> upsellItems=new ArrayList<CartItem>();
    List<CartItem> items=getItems();
    for ( int i = 0; i < items.size(); i++ ) {
      CartItem item = items.get(i);
      List<String> frameUpsellList = item.getFrameUpsellList();
      for (int j = 0; j < frameUpsellList.size(); j++) {
        if (item.getFrameUpsellQuantity(frameUpsellList.get(j)) > 0) {
          if (UpsellProductRegistry.getInstance().isUpsellType(frameUpsellList.get(j), upsellType)) {
            upsellItems.add(item);
          }
        }
      }
    }
    return upsellItems;
  }
  
  /**
   * Only items with a non-zero print total are checked, so an empty cart, or one with no prints,
   * returns true.
   */
  public boolean isAllSquare() {
    List<CartItem> items=getItems();
    for ( int i = 0; i < items.size(); i++ ) {
      CartItem item = items.get(i);
      int quantity = 0;
      for (String size : item.getSizeList()) {
        if (size == null || size.isEmpty()) {
          continue;
        }
        quantity += item.getQuantity(size); // check square for only photo bought
      }
      if (quantity != 0 && !item.isSquare()) return false;
    }
    
    return true;   
  }

  /**
   * Check if users' photos have to fill up the empty space.
   * 
   * @return 
   * true if photos needs to fill up. otherwise, it returns false
   */
  @Deprecated
  public boolean isFaceDetectionEnabled() {
    return faceDetectionEnabled;
  }
  
  public boolean isSelectPhotoOverlayShown() {
    return selectPhotoOverlayShown;
  }
  
  /**
   * Walks the items in order and stops at the first with no selectedPhoto or an unfinished upload.
   * It returns true only when every item passed and the cart is not empty. isUploadCompleted may
   * reset an item's upload status along the way.
   */
  public boolean isUploadAllDone()
  {
    try
    {
      int itemCount = 0;
      for ( ; itemCount < items.size(); ++itemCount )
      {
        PhotoUploadInfo photo = items.get(itemCount).selectedPhoto;
        if( photo == null ){
          break;
        }
        if(photo!= null && !photo.isUploadCompleted(items.get(itemCount))){
          break;
        }
      }              
      if ( itemCount == items.size() && itemCount > 0 ) return true;
    }
    catch ( Exception ex )
    {
      ErrorReporter.error(ex.toString());
    }
    
    return false;
    
  }
  
  /**
   * True for any non-empty overlay code.
   */
  public boolean isUsingPromoOverlay() {
    return promoOverlayCode != null && !promoOverlayCode.isEmpty();
  }
  
  /**
   * Reads the frames file for the current GUID and applies it; failures are reported, not thrown.
   */
  public void loadPhotoFramesInfo()
  {
    try {
      JSONObject object = JsonFileUtils.getJSONFormFile(getPhotoFramesCachePath(purpleRainApp));
      loadPhotoFramesInfo(object);
    } catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
  }
  
  /**
   * Applies saved frame widths to matching sizes, creating an empty crop where none exists,
   * without saving the items. Returns true whenever the object is not null, even if applying
   * stopped part way.
   */
  public boolean loadPhotoFramesInfo( JSONObject object )
  {
    if ( object == null ) return false;
    
    try {
      for (CartItem item : getItems()) {
        List<String> itemSizes = item.getSizeList();
        if ( itemSizes == null ) continue;
        String itemID = item.getItemID();
        for (String size : itemSizes) {
          if ( SizeTypeController.isEaselType(size) ) continue;
          String key = String.format("%s\uff0d%s", itemID, size);
          if ( object.isNull(key) ) continue;
          ImageMeta meta = item.getEditInfo(size);
          if ( meta == null ) meta = new ImageMeta();
          meta.frameWidth = (float)object.getDouble(key);
          item.setEditInfoNoSave(size, meta);
        }
      }
    } catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
    
    return true;
  }
  
  
  /**
   * Create a new cart for upselling purpose.
   * 
   * @return 
   * true if a new cart has been created for upselling purpose, now or before;
   * false when the cart fails to be created
   */
  public boolean newUpsellOrderIfNeed()
  {
    // Runs only once until resetNewUpsellOrder. Like copyOrder, it records the old GUID and stamps
    // cartIdx, but it keeps every item and its upsell lines. The flag is set only after every step
    // succeeds.
    if (newUpsellOrderCreated) return true;
    
    boolean func_result = false;
    try {
      String oldCartID = getInstance().getGuid();
      if (refCartIds == null) refCartIds = new JSONObject();
      String refID = String.format(Locale.getDefault(), "R%d", refCartIds.length());
      saveRefCartIDs(refID, oldCartID);   
      List<CartItem> items = Cart.getInstance().getItems();
      for (CartItem item : items) {
        if (TextUtils.isEmpty(item.getCartIdx())) item.setCartIdx(refID);        
      }
            
      getInstance().clearPromoCodes();
      CartChangeTracker.getInstance().saveCartChangedParams(getInstance().getGuid(), CartChangeReason.REASON_UPSELL_SPLITORDER);
      getInstance().refreshCartGUID();
      
      for(CartItem item:items){
        CartItem2File(item);
      }
      
      // refreshCartGUID removed the saved shipping method, so on US the standard method is set and
      // saved again here.
      if (RegionConfig.isUS()) {
        getInstance().setShippingMethod(Cart.standardShipping);
      }
      
      func_result = true;
      newUpsellOrderCreated = true;
    }
    catch ( Exception ex ) {
      ErrorReporter.error(ex.toString());      
    }
    
    return func_result;
  }
  
  /**
   * Converts an Address into the flat key map, including only the fields AddressFields marks
   * required. via and numero civico are joined into address1 when both are present. A null or
   * invalid address is ignored. On success the map is saved under last_shipping_address for
   * restoreShippingAddress.
   */
  public void putShippingAddress( Address address )
  {
    try
    {
      // The tracking event runs before the null check; with a null address it throws inside this
      // try, and the exception is swallowed.
      TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Referral ID", "put: "+address.toString(), "", 1L, true);
    }
    catch ( Exception e1 )
    {
      ThrowableExtension.printStackTrace(e1);
    }       
    
    if ( address == null ) return;
    if ( !address.isValid() ) return;
    
    try
    {
      HashMap<String, String> addr = new HashMap<String, String>();
     
      addr.put(Cart.firstNameKey, address.firstName);
      addr.put(Cart.lastNameKey, address.lastName);
      
      if(AddressFields.addressFieldIsRequired(AddressField.ADDRESS1)){
        if (!TextUtils.isEmpty(address.via) && !TextUtils.isEmpty(address.numeroCivico)) {
          addr.put(Cart.address1Key, address.via+" "+address.numeroCivico);
        } else if (!TextUtils.isEmpty(address.address1)){
          addr.put(Cart.address1Key, address.address1);
        }
      }
      
      if (AddressFields.addressFieldIsRequired(AddressField.ADDRESS1)) {
        addr.put(Cart.viaKey, address.via);
      }
      
      if (AddressFields.addressFieldIsRequired(AddressField.NUMERO_CIVICO)) {
        addr.put(Cart.numeroCivicoKey, address.numeroCivico);
      }
      
      if(AddressFields.addressFieldIsRequired(AddressField.ADDRESS2)){
        addr.put(Cart.address2Key, address.address2);
      }
      
      if(AddressFields.addressFieldIsRequired(AddressField.CITY)){
        addr.put(Cart.cityKey, address.city);
      }
      
      if(RegionConfig.isUK() || RegionConfig.isIE() || RegionConfig.isES()){
        if (address.county != null && !address.county.isEmpty()) {
          addr.put(Cart.countyKey, address.county);
        }
      }
      
      if(AddressFields.addressFieldIsRequired(AddressField.STATE)){
        addr.put(Cart.stateKey, address.state);
      }
      if(AddressFields.addressFieldIsRequired(AddressField.ZIP)){
        addr.put(Cart.zipCodeKey, address.zip);
      }
      
      if(AddressFields.addressFieldIsRequired(AddressField.PHONE)){
        if (address.phone != null && !address.phone.isEmpty()) {
          addr.put(Cart.phoneKey, address.phone);
        }
      }
      
      {
        // A referredFromId of 0 or below falls back to the account's stored referral; only id 8
        // also stores the free-text answer.
        int referredFromId=address.referredFromId;
        if ( referredFromId<= 0 ) {
          addr.put(Cart.referredFromIdKey, Account.getShippingAccountRef());
        }else{
          addr.put(Cart.referredFromIdKey, referredFromId+"");
          if(referredFromId==8)
            addr.put(Cart.referredFromOtherTextKey, address.referredFromText);
        }
      }
      shippingAddress = addr;
    }
    catch ( Exception e )
    {
      ThrowableExtension.printStackTrace(e);
      try
      {
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Save Address Exception", address != null ? address.toString() : "", ServerUrls.getInstallID()+":"+e.getMessage(), 1L, true);          
      }
      catch ( Exception e1 )
      {
      }
      
    }
        
    // If building the map failed, the previous address stays and is saved again here.
    if( shippingAddress != null && shippingAddress.size() > 0 )
    {
      AppPreferences.instance().putString("last_shipping_address", new JSONObject( shippingAddress ).toString());
    }
  }
  
  /**
   * Adds the id, mirrors the whole set to preferences as the photo box check states, and saves it
   * to cart_upselling_data.
   */
  public void putUpsellingData(String upsellId) {
    if (upsellingData == null) upsellingData = new HashSet<String>();
    
    upsellingData.add(upsellId);
    savePhotoBoxCheckStates(upsellingData);
    if ( upsellingData != null && upsellingData.size() > 0 )
    {
      FileStorage.saveSerializableObjectToFile(upsellingData, "cart_upselling_data");
    } else {
      FileStorage.deleteFile("cart_upselling_data");
    }
  }
  
  /**
   * Rebuilds a cart from an order. It marks the copy-order start, clears promo codes and records
   * the reorder flag and id. Each item is then parsed and its raw JSON written as its cache file,
   * and upsell selections and results are replayed. Any error returns false and keeps the items
   * added so far.
   */
  public boolean reOrder(JSONObject order) {
    try {
      String cartID = order.optString("cartID");
      JSONArray items = order.optJSONArray("items");
      
      getInstance().setCopyOrderStartInfo();
      getInstance().clearPromoCodes();
      getInstance().isReorder = AndroidUtils.optBoolean(order, "is_reorder", true);
      getInstance().reorderId = order.optString("reorder_id");
      CartChangeTracker.getInstance().saveCartChangedParams(getInstance().getGuid(), CartChangeReason.REASON_REORDER);
      // refreshCartGUID runs first so its cleanup happens, then setCartGUIDByJSON replaces the
      // random GUID with the order's cartID.
      getInstance().refreshCartGUID();
      getInstance().setCartGUIDByJSON(cartID);
      
      for (int i = 0; i < items.length(); i++) {
        JSONObject itemJson = (JSONObject) items.get(i);
        addCartItemFromJsonReorder(itemJson);
        // The raw order JSON is saved under the folder of the cartID now current.
        JSONItem2File(itemJson.optString("itemID"), itemJson);
      }
      // Cleared before replaying, so only this order's upsell state remains.
      getInstance().clearPhotoBoxCheckState();
      JSONArray upsellings = order.optJSONArray("upsellings");
      if (upsellings != null) {
        for (int i = 0; i < upsellings.length(); i++) {
          putUpsellingData(upsellings.getString(i));
        }
      }
      
      JSONObject results = order.optJSONObject("upselling_results");
      if (results != null) {
        Iterator <String> itor = results.keys();
        while (itor.hasNext()) {
          String key = itor.next();
          updateUpsellingResult(key, AndroidUtils.optBoolean(results, key, true));
        }
      }
      
      JSONObject finalResults = order.optJSONObject(upsellingFinalResultKey);
      if (finalResults != null) {
        Iterator <String> itor = finalResults.keys();
        while (itor.hasNext()) {
          String key = itor.next();
          JSONObject tmp = finalResults.optJSONObject(key);
          if (tmp != null) {
            updateUpsellingFinalResult(key, AndroidUtils.optBoolean(tmp, selectableKey, true), AndroidUtils.optBoolean(tmp, selectedKey, true), AndroidUtils.optBoolean(tmp, disabledKey, true));
          }
        }
      }
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
      ErrorReporter.error(e.toString());
      return false;
    }
    return true;    
  }
  
  /**
   * Gives the cart a new random GUID in upper case and saves it under the cartType prefix. It
   * resets per-cart state: face detection off, saved address and validation, upsell files,
   * shipping method, matteOnly, prices, overlay flag, initial select count 0 and market collect
   * screen. Items are kept, but their cache folder changes because getCartCachePath uses the new
   * GUID.
   */
  public void refreshCartGUID()
  {
    boolean result=false;
    guid = UUID.randomUUID().toString().toUpperCase();
    
    
    AppPreferences.instance().putString(cartType + "CartGUID", guid);
    setFaceDetectionEnabled(result);
    removeLastShippingAddress();
    clearAddressValidation();
    deleteUpsellingFiles();
    removeShippingMethod();
    matteOnly = result;
    resetTotalPrice();
    setSelectPhotoOverlayShown(result);
    setInitialSelectPhotoCount(result ? 1 : 0);
    CartChangeTracker.getInstance().trackCartIDChangedReason();
    clearMarketCollectScreen();
  }
  
  /**
   * Deletes the cache file and removes the item under the lock; returns false when no item has
   * that uri.
   */
  public boolean removePhoto( String uri )
  {
    CartItem item = getItemByUri(uri);
    if ( item != null ) 
    {
      synchronized (items)
      {
        deleteCartCacheFile(item.getItemID());
        return items.remove(item);        
      }
    }
    
    return false;
  }
  
  /**
   * Adds the id to the saved check states when checked and removes it otherwise, then records the
   * same choice through updateUpsellingResult.
   */
  public void removePhotoBoxUnCheck(String upsellId, boolean checked) {
    HashSet<String> checkStates = loadPhotoBoxCheckStates();
    if (checked) {
      if (!checkStates.contains(upsellId)) {
        checkStates.add(upsellId);
      }
    } else {
      if (checkStates.contains(upsellId)) {
        checkStates.remove(upsellId);
      }
    }
    this.updateUpsellingResult(upsellId, checked);
    savePhotoBoxCheckStates(checkStates);
  }
  
  /**
   * Same as removePhoto, but looks the item up by photoId.
   */
  public boolean removePhotoById( String pid )
  {
    CartItem item = getItemByPhotoId(pid);
    if ( item != null ) 
    {
      synchronized (items)
      {
        deleteCartCacheFile(item.getItemID());
        return items.remove(item);        
      }
    }
    
    return false;
  }
  
  public void removeRefCartIDs()
  {
    AppPreferences.instance().remove("refCartIDs");
  }
  
  public void removeShippingMethod() {
    AppPreferences.instance().remove("cart_shipping_method");
  }
  
  
  //清楚PCU的数量信息和编辑信息
  public void removeUpsellItemsPCU(UpsellType upsellType){
    // Clears the quantity and crop of every upsell id of the given type on items that hold a
    // bought one; ids of other types stay. An item listed twice is simply cleared twice.
    List<CartItem> items = getUpsellItems(upsellType);
    for(CartItem item:items){
      List<String> frameList = item.getFrameUpsellList(upsellType);
      for(String frameName:frameList){
        item.deletePCUCountAndEditInfo(frameName);
      }
    }
  }
  
  /**
   * Clears the set in memory and deletes its file even when the set was null.
   */
  public void removeUpsellingData() {
    if (upsellingData != null) {
      upsellingData.clear();
    }
    
    FileStorage.deleteFile("cart_upselling_data");
  }
  
  public void resetNewUpsellOrder()
  {
    newUpsellOrderCreated = false;
  }
  
  public void resetTotalPrice(){
    total=-1;
    subTotal=-1;
  }
  
  /**
   * Loads the GUID saved under the cartType prefix, and normal carts fall back to the older
   * CartGUID key and copy it across. With nothing stored, refreshCartGUID makes a new GUID.
   * Otherwise the saved promo codes, address, validation, overlay state, upsell data, references
   * and shipping method are restored. faceDetectionEnabled always ends false.
   */
  public void restoreCartGUID() {
    String _guid = AppPreferences.instance().getString(cartType + "CartGUID", "-1");
    
    // Normal carts fall back to the legacy key.
    if (_guid.equals("-1") && CartType.NormalPrint == cartType) { 
      _guid = AppPreferences.instance().getString("CartGUID", "-1"); 
      if (!_guid.equals("-1")) {
        AppPreferences.instance().putString(cartType + "CartGUID", _guid);
      }
    }
    
    if (_guid.equals("-1")) {
      refreshCartGUID();
    }
    else {
      guid = _guid;
      restorePromoCodes();
      restoreShippingAddress();
      restoreAddressValidation();
      restoreSelectPhotoOverlayShown();
      restoreInitialSelectPhotoCount();
      restoreUpsellingData();
      faceDetectionEnabled = false;
      restoreRefCartIDs();
      restoreShippingMethod();
    }
  }
  
  /**
   * Defaults to 0 when never saved.
   */
  public void restoreInitialSelectPhotoCount() {
    initialSelectPhotoCount = AppPreferences.instance().getInt("selectPhoto_InitialCount", 0);
  }
  
  
  //获取保存营销落地页面的地址
  MarketCollectScreen marketCollectScreen = MarketCollectScreen.INDEX_INVALID;
  public MarketCollectScreen getMarketCollectScreen() {
    return marketCollectScreen;
  }
  
  /**
   * Saved by its value string so restoreMarketCollectScreen can map it back with fromString.
   */
  public void setMarketCollectScreen(MarketCollectScreen marketCollectScreen) {
    this.marketCollectScreen = marketCollectScreen;
    AppPreferences.instance().putString("MarketCollect_ScreenIndex",marketCollectScreen.getValue());
  }
  
  public void clearMarketCollectScreen(){
    this.marketCollectScreen = MarketCollectScreen.INDEX_INVALID;
    AppPreferences.instance().remove("MarketCollect_ScreenIndex");
  }
  
  /**
   * A missing or empty saved value gives INDEX_INVALID.
   */
  public void restoreMarketCollectScreen(){
      String screenValue = AppPreferences.instance().getString("MarketCollect_ScreenIndex", null);
      if (!TextUtils.isEmpty(screenValue)) {
        this.marketCollectScreen = MarketCollectScreen.fromString(screenValue);
      } else {
        this.marketCollectScreen = MarketCollectScreen.INDEX_INVALID;
      }
  }
  
  /**
   * Replaces the list in memory with the saved one and returns it; when there is no file or the
   * read fails, it returns null and keeps the current list.
   */
  public LinkedList<OrderRecord> restoreOrderListFromCache() {
    try {
      Serializable serializedList = FileStorage.readSerializableObjectFromFile("order_list");
      if ( serializedList != null )
      {
        orderInfoList =  (LinkedList<OrderRecord>)serializedList;
        return orderInfoList;
      }
    }
    catch ( Exception ex ){}
    
    return null;
  }
  
  /**
   * Unreadable JSON leaves the current references unchanged.
   */
  public void restoreRefCartIDs() {
    String str = AppPreferences.instance().getString("refCartIDs", null);
    if (!TextUtils.isEmpty(str)) {
      try {
        JSONObject json = new JSONObject(str);
        refCartIds = json;
      }
      catch ( JSONException e ) {
        ThrowableExtension.printStackTrace(e);
      }      
    }    
  }
  
  public void restoreSelectPhotoOverlayShown() {
    selectPhotoOverlayShown = AppPreferences.instance().getBoolean("selectPhoto_OverlayShown", false);
  }
  
  public void restoreShippingMethod() {
    shippingMethod = AppPreferences.instance().getString("cart_shipping_method", Cart.standardShipping);
  }
  
  /**
   * Returns false for a null object or a write failure.
   */
  public boolean savePhotoFramesInfo( JSONObject object )
  {
    if ( object == null ) return false;
    
    try {
      return JsonFileUtils.saveJSONToFile(getPhotoFramesCachePath(purpleRainApp), object);
    } catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
    return false;
  }
  
  /**
   * Adds or overwrites one reference, then saves the whole object as text.
   */
  public void saveRefCartIDs(String key, String cartID) {
    try {
      if (refCartIds == null) refCartIds = new JSONObject();
      refCartIds.put(key, cartID);
      AppPreferences.instance().putString("refCartIDs", refCartIds.toString());
    }
    catch ( JSONException e ) {
      ThrowableExtension.printStackTrace(e);
    }
  }
  
  /**
   * Only sets and saves the GUID; unlike refreshCartGUID, it clears nothing.
   */
  public void setCartGUIDByJSON( String cartID ) {
    guid = cartID;
    AppPreferences.instance().putString(cartType + "CartGUID", guid);
  }
  
  /**
   * ExistCopyOrderInfo reports true from now until ClearCopyOrderInfo.
   */
  public void setCopyOrderStartInfo() {
    AppPreferences.instance().putBoolean(copyOrderStoredKey, true);
  }
  
  public void setCorrectedAccepted(boolean accepted) {
    correctedAccepted = accepted;
    AppPreferences.instance().putBoolean("cart_is_corrected_accepted", correctedAccepted);
  }
  
  /**
   * Stores the address in its log JSON form; null removes the saved copy.
   */
  public void setCorrectedAddress(Address address) {
    correctedAddress = address == null ? null :address.jsonExportForLog();
    if (correctedAddress != null) {
      AppPreferences.instance().putString("cart_corrected_address", correctedAddress.toString());
    } else {
      AppPreferences.instance().remove("cart_corrected_address");
    }
  }
  
  /**
   * clearAddressValidation sets this back to -1, and toJSONFilePath sends it only when it is 0 or
   * more.
   */
  public void setCrrectionsMode(int mode) {
    correctionsMode = mode;
    AppPreferences.instance().putInt("cart_corrections_mode", correctionsMode);
  }
  
  /**
   * A null or empty code removes the saved key; the same rule holds for the other promo code
   * setters.
   */
  public void setDeepLinkPromoCode(String promoCode) {
    deepLinkPromoCode = promoCode;
    if (TextUtils.isEmpty(deepLinkPromoCode)) {
      AppPreferences.instance().remove("cart_deepLink_promo_code");
    } else {
      AppPreferences.instance().putString("cart_deepLink_promo_code", deepLinkPromoCode);
    }  
  }
  
  public void setDevMatchMode(String mode) {
    devMatchMode = mode;
    AppPreferences.instance().putString("cart_dev_match_mode", devMatchMode);
  }
  
  public void setDpvFootNotes(String notes) {
    dpvFootNotes = notes;
    AppPreferences.instance().putString("cart_dpvfootnotes", dpvFootNotes);
  }
  
  public void setErrorFields(JSONArray arr) {
    errorFields = arr;
    if (errorFields != null) {
      AppPreferences.instance().putString("cart_error_fields", errorFields.toString());
    } else {
      AppPreferences.instance().remove("cart_error_fields");
    }
  }
  
  public void setFaceDetectionEnabled(boolean enabled) {
    faceDetectionEnabled = enabled;
  }
  
  public void setFootNotes(String footNotes) {
    this.footNotes = footNotes;
    AppPreferences.instance().putString("cart_footnotes", this.footNotes);
  }
  
  public void setInitialSelectPhotoCount(int newCount) {
    initialSelectPhotoCount = newCount;
    AppPreferences.instance().putInt("selectPhoto_InitialCount", initialSelectPhotoCount);
  }

  public void setJournalItem(JournalItem item) {
    journalItem = item;
  }

  public void setMugItem(MugItem item) {
    mugItem = item;
  }
  
  public void setNotificationPromoCode(String promoCode) {
    notificationPromoCode = promoCode;
    if (TextUtils.isEmpty(notificationPromoCode)) {
      AppPreferences.instance().remove("cart_notification_promo_code");
    } else {
      AppPreferences.instance().putString("cart_notification_promo_code", notificationPromoCode);
    }
  }
  
  /**
   * Written once: ignored while a non-empty original address is stored, until
   * clearAddressValidation clears it.
   */
  public void setOrignalAddress(Address address) {
    if (originalAddress != null && originalAddress.length() > 0) return;
    originalAddress = address == null ? null : address.jsonExportForLog();
    if (originalAddress != null) {
      AppPreferences.instance().putString("cart_orignal_address", originalAddress.toString());
    } else {
      AppPreferences.instance().remove("cart_orignal_address");
    }
  }

  public void setPillowItem(PillowItem item) {
    pillowItem = item;
  }

  public void setPromoCode(String promoCode) {
    this.promoCode = promoCode;
    if (TextUtils.isEmpty(this.promoCode)) {
      AppPreferences.instance().remove("cart_promo_code");
    } else {
      AppPreferences.instance().putString("cart_promo_code", this.promoCode);
    }
  }
  
  public void setPromoOverlayCode(String code) {
    promoOverlayCode = code;
    if (TextUtils.isEmpty(promoOverlayCode)) {
      AppPreferences.instance().remove("cart_promo_overlay_code");
    } else {
      AppPreferences.instance().putString("cart_promo_overlay_code", promoOverlayCode);
    }
  }
  
  /**
   * Saved at once so restoreSelectPhotoOverlayShown sees it after a restart.
   */
  public void setSelectPhotoOverlayShown(boolean shown) {
    selectPhotoOverlayShown = shown;
    AppPreferences.instance().putBoolean("selectPhoto_OverlayShown", selectPhotoOverlayShown);
  }
  
  /**
   * Saved under cart_shipping_method, which restoreShippingMethod reads and removeShippingMethod
   * deletes.
   */
  public void setShippingMethod(String method) {
    shippingMethod = method; 
    AppPreferences.instance().putString("cart_shipping_method", method); 
  }
  
  public void setSubTotal( double subTotal ) {
    this.subTotal = subTotal;
  }

  public void setTotal( double total )
  {
    this.total = total;
  }
  
  /**
   * Submits the normal print cart.
   */
  public String toJSONFilePath() {
    return toJSONFilePath(PRODUCT.NORMAL_CART);
  }

  //发送购物车商品 js数据文件路径
  public String toJSONFilePath(PRODUCT product)
  {
    // Builds the submission payload, writes it gzip-compressed as UTF-8 to a temporary
    // purplerainSubmit .gz file, and returns its absolute path, or an empty string when building
    // fails. For NORMAL_CART, each item sends its print sizes with positive counts. Other products
    // send that product's upsell ids, or the ids of every checkout PCU when the product maps to no
    // single type.
    org.json.simple.JSONObject payload = new org.json.simple.JSONObject();

    try
    {
      payload.put("clientVersion", clientVersion);
      payload.put("cartVersion", "1.3");
      payload.put("os", AndroidUtils.getOSInfo());
      payload.put("fpSpaceColor", RemoteConfig.getSpaceColor());
      if (isReorder && !TextUtils.isEmpty(reorderId)) {
        payload.put("is_reorder", isReorder);
        payload.put("reorder_id", reorderId);
      }

      // One counter per Source, indexed by offset from Local's ordinal and filled while items are
      // written.
      int[] sourceCountsArray = new int[Source.values().length];

      payload.put("locale", RegionConfig.LocalIdentifier());


      //购物车发送订单上传Json 中 deep 和 overlay相关信息
      {
        UpsellSource upsellSource = UpsellManager.getInstance().getUpsellFrom();
        // Promo codes are sent only for the normal cart, or when the upsell flow came from the
        // drawer or a deep link.
        boolean sendPromoType = (product == PRODUCT.NORMAL_CART) || UpsellSource.isFromDrawer(upsellSource) || UpsellSource.isFromDeeplink(upsellSource);
        if (sendPromoType) {
          // Later puts overwrite earlier ones, so with no typed code the overlay code beats the
          // notification code, which beats the deep-link code; a typed promoCode overrides them
          // all.
          if (TextUtils.isEmpty(promoCode) && !TextUtils.isEmpty(deepLinkPromoCode)) {
            payload.put("promoCode", deepLinkPromoCode);
            payload.put("promoType", "deeplink");
          }
          if (TextUtils.isEmpty(promoCode) && !TextUtils.isEmpty(notificationPromoCode)) {
            payload.put("promoCode", notificationPromoCode);
            payload.put("promoType", "notification_promocode");
          }
          if (TextUtils.isEmpty(promoCode) && !TextUtils.isEmpty(promoOverlayCode)) {
            payload.put("promoCode", promoOverlayCode);
            payload.put("promoType", "overlay");
          }
          if (!TextUtils.isEmpty(promoCode)) {
            payload.put("promoCode", promoCode);
            payload.put("promoType", "user");
          }
          try
          {
            JSONObject promoOverlaylog = PromoOverlayLog.getInstance().getLoggingInfo();
            if (promoOverlaylog != null) {
              payload.put("promoOverlayLoggingInfo", promoOverlaylog);
            }
          }
          catch ( Exception e )
          {
          }
        }
      }

      //如果gacsrc 为有效值则在 购物车原始js中加入相关参数
      try
      {
        // The campaign object is added under the key named by campaignName when both are present;
        // any error only prints.
        JSONObject gacsrcObject = GcmCampaignSource.getInstance().gcmCampaignSource();

        if (gacsrcObject != null) {
          String fildString = GcmCampaignSource.getInstance().campaignName();
          if (fildString != null) {
            payload.put(fildString, gacsrcObject);
          }

        }
      }
      catch ( Exception e )
      {
        ThrowableExtension.printStackTrace(e);
      }

      payload.put("shippingMethod", shippingMethod);
      payload.put("ShippingAddress", new JSONObject(shippingAddress) );
      payload.put(Cart.forcePhotoFillKey, faceDetectionEnabled);
      payload.put("cartID", getGuid());
      if (marketCollectScreen!=MarketCollectScreen.INDEX_INVALID) {
        JSONObject marketObj=new JSONObject();
        marketObj.put("screen_index",marketCollectScreen.ordinal());
        marketObj.put("screen_name",marketCollectScreen.getValue());
      }

      if ( refCartIds != null && refCartIds.length() > 0 ) 
      {
        payload.put("refCartIDs", refCartIds);
      }

      org.json.simple.JSONArray itemsarray = new org.json.simple.JSONArray();
      payload.put("items", itemsarray);

      for ( CartItem item : getItems() )
      {
        // Normal carts skip items whose print counts sum to 0.
        if ( product == PRODUCT.NORMAL_CART ) {
          int photoSelectedCount = 0;
          Iterator<String> iSize = item.getSizeList().iterator();
          while(iSize.hasNext())
          {
            String tmp = iSize.next();
            if(tmp == null || tmp.isEmpty())
              continue;

            photoSelectedCount += item.getQuantity(tmp);
          }

          if (photoSelectedCount == 0)
            continue;
        }

        org.json.simple.JSONObject sizejsonobject = new org.json.simple.JSONObject();          

        if ( product == PRODUCT.NORMAL_CART )
        {
          for ( String size : item.getSizeList() ) {
            org.json.simple.JSONObject singlesizejsonobject = new org.json.simple.JSONObject();              
            int quanity = item.getQuantity(size);
            // Sizes with a count of 0 are skipped, and names containing the multiplication sign
            // are sent with a plain x.
            if ( quanity <= 0 ) continue;
            singlesizejsonobject.put("count", quanity);
            if( !SizeTypeController.sharedController().isEaselType(size) )
              singlesizejsonobject.put("finish", item.getFinish(size));                  
            putEditInfoJson( singlesizejsonobject, item.getEditInfo(size) );
            sizejsonobject.put(size.replace( '\u00D7', 'x'), singlesizejsonobject);
          }//end:循环商品的套餐大小
        }
        else
        {
          List<String> sizeList;
          // productConvertToType returns null for a multi-product checkout; the ids of every
          // checkout PCU type are then gathered.
          if (UpsellProductRegistry.productConvertToType(product) == null){
            //说明提交的是 多个PCU商品id进行购买的
            sizeList =  new ArrayList<String>();
            List<UpsellProduct> freeUpsellProduct = UpsellManager.getInstance().getAllCheckoutPCUs();
            for(UpsellProduct addFreeUpsellProduct : freeUpsellProduct){
              sizeList.addAll( item.getFrameUpsellList(addFreeUpsellProduct.getType()) );        
            }
          } else {
            //提交的是PCU单个商品进行提交购买的
            sizeList = item.getFrameUpsellList(UpsellProductRegistry.productConvertToType(product));          
          }

          // printCountToPurchase adds every quantity, including zeros skipped below, and an item
          // whose total stays 0 is left out.
          int printCountToPurchase = 0;

          for ( String size : sizeList ) {
            int quantity = item.getFrameUpsellQuantity(size);
            printCountToPurchase += quantity;
            if ( quantity <= 0 ) continue;

            org.json.simple.JSONObject singlesizejsonobject = new org.json.simple.JSONObject();              
            singlesizejsonobject.put("count", quantity);
            putEditInfoJson( singlesizejsonobject, item.getFrameEditInfo(size) );

            // Mug, pillow and journal template and caption details are attached only when that
            // product or UPSELL_ALL is being submitted and its item is set. The caption text is
            // sent empty when the default caption is unchanged.
            if ( UpsellProductRegistry.getInstance().isMugUpsellType(size)
                && (product == PRODUCT.UPSELL_MUG || product == PRODUCT.UPSELL_ALL) )
            {
              if (mugItem != null) 
              {
                try {
                  singlesizejsonobject.put("template_name", mugItem.getLayoutTemplate().getTemplateId());
                  MugCaption caption = mugItem.getDefaultCaption();
                  if (caption != null) {
                    singlesizejsonobject.put("caption", mugItem.isDefualtCaption(0)? "" : caption.getContent());
                    singlesizejsonobject.put("is_text_edited", !mugItem.isDefualtCaption(0));
                    singlesizejsonobject.put("caption_color", caption.getColor());
                    singlesizejsonobject.put("caption_font", caption.getFont().getValue());
                    singlesizejsonobject.put("caption_align", caption.getAlgin().getValue());
                  }
                  if (!TextUtils.isEmpty(mugItem.getColor())) {
                    singlesizejsonobject.put("color", mugItem.getColor());                   
                  }
                } catch(Exception e) {
                  ThrowableExtension.printStackTrace(e);
                }
              }
            }
            else if ( UpsellProductRegistry.getInstance().isPillowUpsellType(size)
                && (product == PRODUCT.UPSELL_PILLOW || product == PRODUCT.UPSELL_ALL) )
            {
              if (pillowItem != null) 
              {
                try {
                  singlesizejsonobject.put("template_name", pillowItem.getLayoutTemplate().getTemplateId());
                  PillowCaption caption = pillowItem.getDefaultCaption();
                  if (caption != null) {
                    singlesizejsonobject.put("caption", pillowItem.isDefualtCaption(0)? "" : caption.getContent());
                    singlesizejsonobject.put("is_text_edited", !pillowItem.isDefualtCaption(0));
                    singlesizejsonobject.put("caption_color", caption.getColor());
                    singlesizejsonobject.put("caption_font", caption.getFont().getValue());
                    singlesizejsonobject.put("caption_align", caption.getAlgin().getValue());
                  }
                  if (!TextUtils.isEmpty(pillowItem.getColor())) {
                    singlesizejsonobject.put("color", pillowItem.getColor());                   
                  }
                } catch(Exception e) {
                  ThrowableExtension.printStackTrace(e);
                }
              }
            }
            else if ( UpsellProductRegistry.getInstance().isJournalUpsellType(size)
                && (product == PRODUCT.UPSELL_JOURNAL || product == PRODUCT.UPSELL_ALL) )
            {
              if (journalItem != null) 
              {
                try {
                  singlesizejsonobject.put("template_name", journalItem.getLayoutTemplate().getTemplateId());
                  JournalCaption caption = journalItem.getDefaultCaption();
                  if (caption != null) {
                    singlesizejsonobject.put("caption", journalItem.isDefualtCaption(0)? "" : caption.getContent());
                    singlesizejsonobject.put("is_text_edited", !journalItem.isDefualtCaption(0));
                    singlesizejsonobject.put("caption_color", caption.getColor());
                    singlesizejsonobject.put("caption_font", caption.getFont().getValue());
                    singlesizejsonobject.put("caption_align", caption.getAlgin().getValue());
                  }
                  if (!TextUtils.isEmpty(journalItem.getColor())) {
                    singlesizejsonobject.put("color", journalItem.getColor());                   
                  }
                } catch(Exception e) {
                  ThrowableExtension.printStackTrace(e);
                }
              }
            }

            sizejsonobject.put(size, singlesizejsonobject);
          }

          // Items without any upsell quantity are left out.
          if (printCountToPurchase == 0)
            continue;
        }

        // An item whose size object ended up empty adds nothing to the items array.
        if ( sizejsonobject.size() > 0 ) {

          org.json.simple.JSONObject imageobjectItem = new org.json.simple.JSONObject();              

          itemsarray.add(imageobjectItem);

          imageobjectItem.put("sizes", sizejsonobject);

          imageobjectItem.put("itemID", item.getItemID());
          imageobjectItem.put("itemUploadTime", item.selectedPhoto.uploadTime);
          SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
          imageobjectItem.put("photoCreateTime", dateFormater.format(new Date(item.createdTime)));


          // A negative orientation means unknown and is omitted; 0 is sent as 1 and is also
          // written back to the item.
          if(item.clientOrientation>=0){
            //兼容老版本软件的图片旋转设置
            if(item.clientOrientation==0)
              item.clientOrientation=1;  
            imageobjectItem.put("client_ori", item.clientOrientation);
          }

          if ( item.getImageSize() != null ) {
            imageobjectItem.put("file_size", item.getImageSize());
          }

          if ( item.getImageCheckSum() != null ) {
            imageobjectItem.put("md5", item.getImageCheckSum());
          }


          if ( item.getCartIdx() != null && item.getCartIdx().length() > 1 ) {
            imageobjectItem.put(cartIdxKey, item.getCartIdx());
          }

          // The item's source is counted at its offset from Local and sent as its lower-case name.
          Source cartItemSource = item.getSelectedPhoto().source;
          ++sourceCountsArray[cartItemSource.ordinal() - Source.Local.ordinal()];
          imageobjectItem.put("itemSource", cartItemSource.name().toLowerCase());
        }

      } //end 循环图片

      // A total of -1 means no price, so only totals above -0.001 are sent. The value is formatted
      // to two decimals in US locale and parsed back to a float, with the text kept if parsing
      // fails. Example: 12.3456 is sent as 12.35.
      if ( getTotal() > -0.001f )
      {
        String total = String.format(Locale.US, "%.2f", getTotal());
        try
        {
          payload.put("priceTotal", Float.parseFloat(total));
        }
        catch ( Exception ex ) {
          payload.put("priceTotal", total);
        }
      }


      // Non-normal checkouts send each checkout PCU type's value under pcu_order and skip the
      // normal-cart extras below.
      if(product != PRODUCT.NORMAL_CART)
      {
        List<UpsellProduct> pcuOrderProduct = UpsellManager.getInstance().getAllCheckoutPCUs();
        org.json.simple.JSONArray pcuOrderArray = new org.json.simple.JSONArray();
        for(UpsellProduct addPcuOrder : pcuOrderProduct){
          UpsellType type = addPcuOrder.getType();
          pcuOrderArray.add(type.getValue());
        }
        payload.put("pcu_order", pcuOrderArray);
      }
      else
      {
        // Per-source counts are sent by lower-case source name, leaving out Unknown.
        HashMap<String, Integer> countForEachSources = new HashMap<String, Integer>();
        for (Source s : Source.values()) {
          // Since the default value of s will be Source.Unknown,
          // we will drop this item from JSON object.
          if (s == Source.Unknown)
            continue;
          countForEachSources.put(s.name().toLowerCase(), sourceCountsArray[s.ordinal() - Source.Local.ordinal()]);
        }
        payload.put("countForEachSources", new JSONObject(countForEachSources));
        if ( upsellingData != null && upsellingData.size() > 0 ) {
          payload.put("upsellings", new ArrayList<String>(upsellingData));
        }
        if ( upsellingResult != null && upsellingResult.size() > 0 ) {
          payload.put("upselling_results", upsellingResult);
        }

        if ( finalUpsellingResult != null && finalUpsellingResult.size() > 0 ) {

          payload.put(upsellingFinalResultKey, finalUpsellingResult);
        }

        JSONObject addrJSONObject = new JSONObject();
        if (originalAddress != null) {
          addrJSONObject.put("original_address", originalAddress);
        }

        if (correctionsMode >= 0) {
          addrJSONObject.put("corrections_mode", correctionsMode);
        }

        if (!TextUtils.isEmpty(devMatchMode)) {
          addrJSONObject.put("dpv_match_code", devMatchMode);
        }

        if (correctedAddress != null) {
          addrJSONObject.put("corrected_address", correctedAddress);
        }
        if (!TextUtils.isEmpty(footNotes)) {
          addrJSONObject.put("footnotes", footNotes);
        }

        if (!TextUtils.isEmpty(dpvFootNotes)) {
          addrJSONObject.put("dpvfootnotes", dpvFootNotes);
        }

        if (errorFields != null) {
          addrJSONObject.put("error_fields", errorFields);
        }

        // corrections_accepted is added only when some validation data came before it;
        // additional_logs is added after this test, so logs alone do not add it.
        if (addrJSONObject.length() > 0) {
          addrJSONObject.put("corrections_accepted", correctedAccepted ? 1 : 0);
        }

        if (additionalLogs != null) {
          addrJSONObject.put("additional_logs", additionalLogs);
        }
        payload.put("address_validation_result", addrJSONObject );   


      }

      payload.put("upsellType", AorBTestHelper.getInstance().getUpsellTypeJsonObject());
      payload.put("abTestType", new org.json.simple.JSONObject());


      //获取最后一次Campain 信息
      String campain=DeepLinkManager.sharedController().getCampainValue();
      if(!TextUtils.isEmpty(campain)){
        payload.put(utmKey, campain);
      }

      payload.put("is_view_select_photo_overlay", isSelectPhotoOverlayShown());
      payload.put("aos_before", getInitialSelectPhotoCount());

      // The temporary file goes to the app's item cache directory when one is known, and to the
      // system temp directory otherwise.
      File tempFile ;
      OutputStreamWriter fos = null;
      String itemCachePath = PurpleRainApp.getLastInstance().getItemCachePath();
      if(itemCachePath!=null)
        tempFile=File.createTempFile("purplerainSubmit", ".gz",new File(itemCachePath));
      else
        tempFile=File.createTempFile("purplerainSubmit", ".gz");
      try
      {
        fos = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(tempFile)), "UTF-8");
        payload.writeJSONString(fos);
        fos.flush();      
      }
      catch ( Exception e )
      {
        // A write failure is tracked, and the path is still returned after the writer is closed.
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath", "Cart File Created Failed", ServerUrls.getInstallID()+e.getMessage(), 1L);
      }
      finally
      {
        if(fos != null){ fos.close();}
      }

      return tempFile.getAbsolutePath();
    }
    catch ( Exception ex )
    {
      TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath", "Cart Json failed", ServerUrls.getInstallID()+ex.getMessage(), 1L);
    }
    return "";
  }


  
  /**
   * Loads the saved check states only when upsellingData is empty.
   */
  public void updatePhotoBoxCheckState() {
    if (upsellingData.size() <= 0) upsellingData = loadPhotoBoxCheckStates();
  }
  
  /**
   * Stores the four flags for one upsell id. modified is true when upsellingResult already holds a
   * choice for that id. The whole map is saved every time.
   */
  public void updateUpsellingFinalResult(String upsellId, boolean available, boolean checked, boolean disableSelecting) {
    
    if (finalUpsellingResult == null) finalUpsellingResult = new HashMap<String, HashMap<String, Boolean>>();
    HashMap<String, Boolean> result = new HashMap<String, Boolean>();
    result.put(disabledKey, disableSelecting);
    result.put(modifiedKey, upsellingResult != null && upsellingResult.containsKey(upsellId));
    result.put(selectableKey, available);
    result.put(selectedKey, checked);
    finalUpsellingResult.put(upsellId, result);
    if ( finalUpsellingResult != null && finalUpsellingResult.size() > 0 )
    {
      FileStorage.saveSerializableObjectToFile(finalUpsellingResult, "cart_upselling_final_result");
    } else {
      FileStorage.deleteFile("cart_upselling_final_result");
    }
  }
  

  
  /**
   * Reads the fields writeToParcel writes, in the same order; the version int is read and ignored.
   * Only these fields travel, so the rest keep their declared defaults and purpleRainApp stays
   * unset.
   */
  private Cart( Parcel source ) {
    source.readInt(); // version
    guid = source.readString();
    items = new Vector<CartItem>(source.readArrayList(
        CartItem.class.getClassLoader()));
    promoCode = source.readString();

    savedSubTotal=source.readDouble();
    savedTotal=source.readDouble();
    // Three flags packed into one boolean array: restoredFlag, faceDetectionEnabled, isReorder.
    boolean[] values = new boolean[3];
    source.readBooleanArray( values );
    restoredFlag = values[0];
    faceDetectionEnabled = values[1];
    isReorder = values[2];
    shippingAddress=(HashMap<String, String>) source.readHashMap(HashMap.class.getClassLoader());
    promoOverlayCode =  source.readString();
    deepLinkPromoCode = source.readString();
    notificationPromoCode = source.readString();
    reorderId = source.readString();
  }


  
  /**
   * Used only by CartHolder. When no GUID is saved yet, a cart-changed event with the new-cart
   * reason is recorded; restoreCartGUID then loads the GUID or creates one.
   */
  private Cart(PurpleRainApp _purpleRainApp,CartType _cartType) {
    cartType  = _cartType;
    purpleRainApp = _purpleRainApp ;
    items = new Vector<CartItem>();

    shippingAddress = new HashMap<String, String>();
    clientVersion = HttpHelper.getVersionName();
    //restore from preference, if not, assign a new one
    String _guid=AppPreferences.instance().getString(cartType+"CartGUID","-1");
    //对于普通订单需要保证与以前版本兼容
    if (_guid.equals("-1")&&CartType.NormalPrint==cartType ) {
      _guid=AppPreferences.instance().getString("CartGUID","-1");
    }
    
    if (_guid.equals("-1")) {
        CartChangeTracker.getInstance().saveCartChangedParams("Null", CartChangeReason.REASON_NEW_CART);
    }

    restoreCartGUID();
    restoreMarketCollectScreen();
  }
    
  /**
   * Copies each key and value, skipping JSON null values.
   */
  private HashMap<String, String> parseAddressMap(JSONObject json) throws JSONException {
    HashMap<String, String> res = new HashMap<String, String>();
    
    Iterator<String> keys = json.keys();
    while ( keys.hasNext() ) {
      String key = keys.next();
      if ( json.get(key) != JSONObject.NULL )
        res.put(key, (String)json.get(key));
    }
    
    return res;
  }
  /**
   * Required by Parcelable; builds carts through the private Parcel constructor.
   */
  public static final Parcelable.Creator<Cart> CREATOR
    = new Parcelable.Creator<Cart>() {
          @Override
          public Cart createFromParcel(Parcel parcel) {
              return new Cart(parcel);
          }
          
          @Override
          public Cart[] newArray(int size)
          {
            return new Cart[size];
          }
      };  
  
  /**
   * Writes a version marker of 1 first. writeList sends each CartItem through its own
   * writeToParcel.
   */
  @Override
  public void writeToParcel( Parcel dest, int flags )
  {
    dest.writeInt(1);   //version
    dest.writeString(guid);
    dest.writeList(items);
    dest.writeString(promoCode);
    dest.writeDouble(savedSubTotal);
    dest.writeDouble(savedTotal);
    boolean[] values = new boolean[3];
    values[0] = restoredFlag;
    values[1] = faceDetectionEnabled;
    values[2] = isReorder;
    dest.writeBooleanArray( values );
    dest.writeMap(shippingAddress);
    dest.writeString(promoOverlayCode);
    dest.writeString(deepLinkPromoCode);
    dest.writeString(notificationPromoCode);
    dest.writeString(reorderId);
  }
  
  /**
   * Upsell ids offered in this cart, saved to cart_upselling_data and sent as upsellings.
   */
  private HashSet<String> upsellingData = new HashSet<String>();
  /**
   * The user's choice per upsell id, saved to cart_upselling_result and sent as upselling_results.
   */
  private HashMap<String, Boolean> upsellingResult = new HashMap<String, Boolean>();
  /**
   * Selectable, selected, disabled and modified flags per upsell id, saved to
   * cart_upselling_final_result.
   */
  private HashMap<String, HashMap<String, Boolean>> finalUpsellingResult = new HashMap<String, HashMap<String, Boolean>>();
  
  /**
   * Reads the photo box check states from preferences, or an empty set when none are saved.
   */
  private HashSet<String> loadPhotoBoxCheckStates() { return (HashSet<String>)AppPreferences.instance().getStringSet(photoBoxCheckStateKey, new HashSet<String>()); }
  
  private void savePhotoBoxCheckStates(HashSet<String> checkStates) { AppPreferences.instance().putStringSet(photoBoxCheckStateKey, checkStates); }
  
  /**
   * Writes a crop in the submission format, which sends grayed as a boolean instead of
   * filterEffect; a null meta adds nothing.
   */
  private void putEditInfoJson(org.json.simple.JSONObject jsonObject, ImageMeta meta )
  {
    if ( meta != null ) {
      try {
        jsonObject.put( "relativeZoom", meta.zoom );
        jsonObject.put( "rotate", meta.rotate );
        jsonObject.put( "relativeOffsetX", meta.offsetX );
        jsonObject.put( "relativeOffsetY", meta.offsetY );
        jsonObject.put( "flipped", meta.flipped );
        jsonObject.put( "grayed", meta.filterEffect == ImageMeta.FILTER_GRAY ? true : false );
        jsonObject.put( "bdr", meta.frameWidth );
        Logger2.i("Editor info", jsonObject.toJSONString());
      }
      catch ( Exception ex )
      {
      }
    }    
  }
  
  private void clearUpsellingResult() {
    if (upsellingResult != null) {
      upsellingResult.clear();
    }
    
    FileStorage.deleteFile("cart_upselling_result");
  }
  
  /**
   * Resets every validation field in memory, with correctionsMode set to -1 so it is not sent, and
   * removes each matching preferences key.
   */
  private void clearAddressValidation() {
    originalAddress = null;
    correctedAddress = null;
    errorFields = null;
    correctedAccepted = false;
    footNotes = null;
    dpvFootNotes = null;
    devMatchMode = null;
    correctionsMode = -1;
    additionalLogs = null;
    AppPreferences.instance().remove("cart_orignal_address");
    AppPreferences.instance().remove("cart_corrected_address");
    AppPreferences.instance().remove("cart_error_fields");
    AppPreferences.instance().remove("cart_is_corrected_accepted");
    AppPreferences.instance().remove("cart_footnotes");
    AppPreferences.instance().remove("cart_dpvfootnotes");
    AppPreferences.instance().remove("cart_dev_match_mode");
    AppPreferences.instance().remove("cart_corrections_mode");
    AppPreferences.instance().remove("additional_logs");
  }
  
  /**
   * Deletes all three upsell files; the maps in memory are left as they are.
   */
  private void deleteUpsellingFiles() {
    FileStorage.deleteFile("cart_upselling_data");
    FileStorage.deleteFile("cart_upselling_result");
    FileStorage.deleteFile("cart_upselling_final_result");
  }
  
  /**
   * Records a choice. If a final result exists for the id, it is marked modified and its selected
   * flag updated. The result map is then saved.
   */
  private void updateUpsellingResult(String upsellId, boolean selected) {
    if (upsellingResult == null) upsellingResult = new HashMap<String, Boolean>();
    upsellingResult.put(upsellId, selected);
    if (finalUpsellingResult != null) {
      HashMap<String, Boolean> tmp = finalUpsellingResult.get(upsellId);
      if (tmp != null) {
        tmp.put(modifiedKey, true);
        tmp.put(selectedKey, selected);
      }
    }
    
    if ( upsellingResult != null && upsellingResult.size() > 0 )
    {
      FileStorage.saveSerializableObjectToFile(upsellingResult, "cart_upselling_result");
    } else {
      FileStorage.deleteFile("cart_upselling_result");
    }
  }
  
  /**
   * Each of the three files is read on its own; a missing or unreadable file leaves that field as
   * it was.
   */
  private void restoreUpsellingData() {
    try {
      Serializable serializedList = FileStorage.readSerializableObjectFromFile("cart_upselling_data");
      if ( serializedList != null )
      {
        upsellingData = (HashSet<String>)serializedList;        
      }
    }
    catch ( Exception ex ) {}
    
    try {
      Serializable serializedList = FileStorage.readSerializableObjectFromFile("cart_upselling_result");
      if ( serializedList != null )
      {
        upsellingResult = (HashMap<String, Boolean>)serializedList;        
      }
    }
    catch ( Exception ex ) {}
    
    try {
      Serializable serializedList = FileStorage.readSerializableObjectFromFile("cart_upselling_final_result");
      if ( serializedList != null )
      {
        finalUpsellingResult = (HashMap<String, HashMap<String, Boolean>>)serializedList;
      }
    }
    catch ( Exception ex ) {}
  }
  
}
