package com.eldanex.server.hightail.entity;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.user.UserIdentifier;

import java.util.Date;

/**
 * Database row holding one user's Hightail OAuth tokens, keyed by user id; the two token strings
 * are stored in encrypted form.
 */
public class HightailOauthTokensEntity implements TeamsEntity
{

	private UserIdentifier id;

	/** The access token to be stored in the db */
	private String accessToken;

	/** The expiry date for the access token to be stored in the database */
	private Date expiryDate;

	/** The refresh token to be stored in the database */
	private String refreshToken;

	
	
	/* (non-Javadoc)
     * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
     */
    @Override
    public UserIdentifier getEntityId()
    {
        // The user id doubles as the entity id, so a user has at most one token row.
        return getId();
    }

    /**
	 * @return {@link #id}
	 */
	public UserIdentifier getId()
	{
		return id;
	}

	/**
	 * @param id {@link #id}
	 */
	public void setId(UserIdentifier id)
	{
		this.id = id;
	}

	/**
	 * @return {@link #accessToken}
	 */
	public String getAccessToken()
	{
		return accessToken;
	}

	/**
	 * @param accessToken {@link #accessToken}
	 */
	public void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}

	/**
	 * @return {@link #refreshToken}
	 */
	public String getRefreshToken()
	{
		return refreshToken;
	}

	/**
	 * @param refreshToken {@link #refreshToken}
	 */
	public void setRefreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken;
	}

	/**
	 * @return {@link #expiryDate}
	 */
	public Date getExpiryDate()
	{
		return expiryDate;
	}

	/**
	 * @param expiryDate {@link #expiryDate}
	 */
	public void setExpiryDate(Date expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	
	/**
	 * Copies the tokens into this entity, encrypting both tokens.
	 */
	public void populateEntityFromObject(HightailOauthTokens object) throws BaseTeamsException
	{
		try
		{
			// A null argument leaves every field unchanged rather than clearing the entity.
			if (object != null)
			{
				this.id = object.getUserId();

				// A null token is stored as null, never encrypted, so reading it back yields null
				// again.
				if(object.getAccessToken() != null)
				{
				    this.accessToken = EncryptDecrypt.encryptString(object.getAccessToken());
				}
				else
				{
				    this.accessToken = null;
				}

				if (object.getRefreshToken() != null)
                {
                    this.refreshToken = EncryptDecrypt.encryptString(object.getRefreshToken());
                }
                else
                {
                    this.refreshToken = null;
                }
				
				// The expiry date is copied as is and never encrypted.
				this.expiryDate  = object.getExpiryDate();

			}

		}
		catch (EncryptionException e)
		{
			// Any encryption failure aborts the whole copy; fields set before it keep their new
			// values.
			throw new BaseTeamsException("message.error.hightail.tokens.write-failed", "An error occured storing the Hightail Oauth Tokens.", e);
		}

	}

	/**
	 * Builds the tokens object from this entity, decrypting both tokens.
	 */
	public HightailOauthTokens populateObjectFromEntity() throws BaseTeamsException
	{
		HightailOauthTokens object = new HightailOauthTokens();
		try
		{
			object.setUserId(this.id);
		    if(this.accessToken != null)
		    {
		        // Trimmed before decrypting, as the stored column may come back padded with
		        // spaces.
		        object.setAccessToken(EncryptDecrypt.decryptString(this.accessToken.trim()));
		    }
		    else
		    {
		        object.setAccessToken(null);
		    }

		    if(this.refreshToken != null)
            {
                object.setRefreshToken(EncryptDecrypt.decryptString(this.refreshToken.trim()));
            }
            else
            {
                object.setRefreshToken(null);
            }

			object.setExpiryDate(this.expiryDate);

		}
		catch (EncryptionException e)
		{
			// A read failure surfaces as one error for both tokens, with no partial object
			// returned.
			throw new BaseTeamsException("message.error.hightail.tokens.read-failed", "An error occured retrieving the Hightail Oauth Tokens.", e);

		}

		return object;
	}

}
