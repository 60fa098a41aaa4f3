/*
 * Stores an export URL record built from a delivery template's argument values and a list of asset
 * identifiers, then returns a URL string that ends with the stored record's identifier, and can
 * also email it. The constructor only captures its inputs. validateRequestAndParameters checks
 * them, and executeTask fills the ExportURL through createExportURLBeforeSave, persists it, picks
 * a URL base, appends the identifier and, when requested, calls sendEmailUrl. transformerValueMap
 * is the state these methods share: it stays empty until createExportURLBeforeSave runs, and the
 * URL choice and the email arguments both read it afterwards.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetExportURLGeneratorImpl;
import com.eldanex.export.ExportURL;
import com.eldanex.export.ExportURLAssets;
import com.eldanex.export.interfaces.AssetURLGenerator;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.entity.ExportURLStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInstanceValue;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for saving an Export URL.
 * 
 */
public class SaveExportURLTask extends BaseExportListTask
{

  private static final Log log = LogFactory.getLog(SaveExportListTask.class);

  private ExportURL exportURL = null;

  private DeliveryTemplate deliveryTemplate = null;

  /**
   * Each identifier becomes one ExportURLAssets element of the stored URL, in list order.
   */
  List<AssetIdentifier> assetIds = null;

  /**
   * Template argument values keyed by argument number; a later value for the same number replaces
   * an earlier one.
   */
  private Map<Integer, String> transformerValueMap = new HashMap<Integer, String>();

  private boolean isSendURLAsEmail = false;

  /**
   * Optional source of the URL base; when null, executeTask creates one and keeps it in this
   * field.
   */
  private AssetURLGenerator assetURLGenerator = null;

  /**
   * Constructor accepting the delivery template and assets for the Export URL to be saved.
   * 
   * @param deliveryTemplate DeliveryTemplate
   * @param assetIds identifiers of the assets to include
   * @param isSendURLAsEmail whether the URL is sent by email
   * @param assetURLGenerator generator of the URL, may be null
   */
  public SaveExportURLTask(DeliveryTemplate deliveryTemplate, List<AssetIdentifier> assetIds, boolean isSendURLAsEmail, AssetURLGenerator assetURLGenerator)
  {
    this.deliveryTemplate = deliveryTemplate;
    this.assetIds = assetIds;
    // A fresh ExportURL is created for every task; its fields are filled during execution, not
    // from the constructor arguments.
    exportURL = new ExportURL();
    this.isSendURLAsEmail = isSendURLAsEmail;
    this.assetURLGenerator= assetURLGenerator;
  }

  /**
   * This method should be overridden by the derived class to provide validation for the request. This method should
   * throw appropriate security checks
   * 
   * @param request TaskRequest
   * @param session SecuritySession
   * 
   * @throws BaseTeamsException If validation fails
   */
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    log.trace(">>>ValidateRequestAndParameters");

    if (exportURL == null)
    {
      throw new BaseTeamsException("message.error.exportlist.invalid.parameter", "ExportURL cannot be null.");
    }
    if (deliveryTemplate == null)
    {
      throw new BaseTeamsException("message.error.exportlist.invalid.parameter", "DeliveryTemplate cannot be null.");
    }
    if (assetIds == null)
    {
      // An empty list passes this check and produces a stored URL with no asset elements.
      throw new BaseTeamsException("message.error.exportlist.invalid.parameter", "AssetIDs cannot be null.");
    }
    log.trace("<<<ValidateRequestAndParameters");
  }

  /**
   * Execute method. Called to do the actual work of the task
   * 
   * @param request TaskRequest
   * @param session SecuritySession
   * 
   * @return TaskResult
   * 
   * @throws BaseTeamsException
   */
  @SuppressWarnings("unchecked")
  protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    log.trace(">>>Execute");

    // Must run first, because the URL lookup and the email arguments below read
    // transformerValueMap, which is empty until this call.
    createExportURLBeforeSave(deliveryTemplate, assetIds);
    ExportURLStorageManager elStoreMgr = ExportURLStorageManager.getInstance();
    StorageContext context = request.getStorageContext();

    //Insert the export URL into the database
    exportURL.setCreatedDate(Calendar.getInstance().getTime());
    // The record is stored before the URL is built because its identifier becomes the URL suffix.
    TeamsIdentifier identifier = elStoreMgr.createExportURL(exportURL, context, session);

    String urlString = null;
 
    try {
        // Base precedence: a non-empty template value for argument 10, then the caller's
        // generator, then the class named by the EXPORT/SERVER/EMAIL_URL_GENERATOR_IMPL
        // preference, then AssetExportURLGeneratorImpl.
        if(transformerValueMap!=null && StringUtils.isNotEmpty(transformerValueMap.get(10))){
            urlString = transformerValueMap.get(10);
        } else if(assetURLGenerator!= null){
            urlString = assetURLGenerator.createURL();
        } else {
            //Create URL from the configured generator
            String assetURLGeneratorClassName = Preferences.getPreference("EXPORT", "SERVER", "EMAIL_URL_GENERATOR_IMPL");
            if(StringUtils.isNotEmpty(assetURLGeneratorClassName)){
                // The named class needs a public no-argument constructor and must implement
                // AssetURLGenerator; a lookup, instantiation or cast failure, or any exception
                // from createURL, is rethrown as a BaseTeamsException carrying the original
                // message.
                assetURLGenerator = (AssetURLGenerator) Class.forName(assetURLGeneratorClassName).newInstance();
            } else{
                assetURLGenerator = new AssetExportURLGeneratorImpl();
            }
            urlString = assetURLGenerator.createURL();
        }
 
     } catch (Exception ex){
        throw new BaseTeamsException("INVALID EMAIL URL GENERATOR",ex.getMessage());
     }
    
    // For example, a base of "abc/" and a TeamsId of "42" give "abc/42".
    urlString = urlString + identifier.getTeamsId();

    // The email goes out only after the record is stored, so a failure here still leaves the
    // stored URL in place.
    if (isSendURLAsEmail)
    {
        sendEmailUrl(request,session, urlString);
    }

    log.trace("<<<Execute");

    TaskResult<String> result = new TaskResult<String>();
    result.setResultObject(urlString);

    return result;
  }

  /**
   * Copies every template argument value into the map, then sets the to, cc, reply-to, subject and
   * body fields from arguments 3, 5, 6, 7 and 8.
   */
  private void createExportURLBeforeSave(DeliveryTemplate deliveryTemplate, List<AssetIdentifier> assetIds)
  {
    for (TransformerInstanceValue value : deliveryTemplate.getAttributeValues())
    {
      transformerValueMap.put(value.getArgumentNumber(), value.getValue());
    }
    exportURL.setToAddress(transformerValueMap.get(3));
    exportURL.setCcAddress(transformerValueMap.get(5));
    exportURL.setReplyTo(transformerValueMap.get(6));
    exportURL.setSubject(transformerValueMap.get(7));
    exportURL.setBody(transformerValueMap.get(8));
    ExportURLAssets expURLAsset = new ExportURLAssets();
    // Duplicate identifiers are not filtered, so each one adds its own element.
    for (AssetIdentifier assetId : assetIds)
    {
      expURLAsset = new ExportURLAssets();
      expURLAsset.setUoiId(assetId.asString());
      exportURL.addElement(expURLAsset);
    }
  }

  private void sendEmailUrl(TaskRequest request, SecuritySession session, String exportURL) throws BaseTeamsException
  {
    // Loads the transformer named by the template; the lookup is asked to skip its mode check.
    RetrieveTransformerInfoEntityTask retrieveTransformerTask = new RetrieveTransformerInfoEntityTask(deliveryTemplate.getTransformerId(),
        TransformerConstants.TRANSFORMER_MODE.EXPORT);
    retrieveTransformerTask.setIgnoreModeCheck(true);
    TaskResult<TransformerInfoEntity> result = retrieveTransformerTask.execute(request, session);
    TransformerInfoEntity transformerInfoEntity = result.getResultObject();
    List<TransformerArgument> transformerArguments = transformerInfoEntity.getTransformerInfo().getArguments();
    // Rewrites the transformer's argument defaults from the template values before the transformer
    // is run.
    for (TransformerArgument transArgument : transformerArguments)
    {
      if (transArgument.getArgumentNumber().intValue() == 8)
      {
        // The body default becomes the URL, a blank line, then the template body; a URL "u" and a
        // body "b" give "u\n\nb".
        String body = transformerValueMap.get(transArgument.getArgumentNumber());
        //Combine the URL and Body in Body
        transArgument.setDefaultValue(exportURL + "\n" +
        "\n"+body);
      }
      else if (transArgument.getArgumentNumber().intValue() == 9)
      {
        // Argument 9 keeps its existing default unless the template supplies a non-empty value.
        if(StringUtils.isNotEmpty(transformerValueMap.get(transArgument.getArgumentNumber())))
        {
          transArgument.setDefaultValue(transformerValueMap.get(transArgument.getArgumentNumber()));
        }
      }
      else if (transArgument.getArgumentNumber().intValue() == 4)
      {
        // Argument 4 is never overwritten; if its existing default is blank, the email stops with
        // an error that names the login and the transformer id.
        if (StringUtils.isBlank(transArgument.getDefaultValue()))
        {
          throw new BaseTeamsException("message.error.user.no.emailaddress", "Email Asset URL could not be processed as current user "
              + session.getLoginName() + " has no email address configured and " + deliveryTemplate.getTransformerId()
              + " doesn't have argument value.");
        }
      }
      else
      {
        // Any other argument takes the template value, which is null when the template has no
        // value for that number.
        transArgument.setDefaultValue(transformerValueMap.get(transArgument.getArgumentNumber()));
      }
    }
    ExportJobTransformer emailURLTransformer = (ExportJobTransformer) transformerInfoEntity.getTransformer();
    // Only the argument list is supplied, read again from the transformer info after the updates
    // above; every other input is null.
    emailURLTransformer.transformJobContent(null, null, null, null, transformerInfoEntity.getTransformerInfo().getArguments(), null, null);
  }
}
