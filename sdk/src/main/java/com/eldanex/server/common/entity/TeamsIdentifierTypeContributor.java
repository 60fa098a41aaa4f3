package com.eldanex.server.common.entity;

import java.util.Properties;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.boot.model.TypeContributor;
import org.hibernate.service.ServiceRegistry;

/**
 * Makes Hibernate bind TEAMS identifiers given to a query as parameters (above all in lists, whose
 * type Hibernate guesses from the values' class) through {@link TeamsIdentifierType}: as their id
 * string, numeric ones as numbers, instead of as serialized objects. Found by Hibernate through
 * META-INF/services/org.hibernate.boot.model.TypeContributor.
 */
public class TeamsIdentifierTypeContributor implements TypeContributor
{
	@Override
	public void contribute(TypeContributions typeContributions, ServiceRegistry serviceRegistry)
	{
		typeContributions.contributeType(new TeamsIdentifierType(), "com.eldanex.entity.TeamsIdentifier");
		typeContributions.contributeType(idType("com.eldanex.asset.AssetIdentifier", false), "com.eldanex.asset.AssetIdentifier");
		typeContributions.contributeType(idType("com.eldanex.entity.TeamsNumberIdentifier", true),
			"com.eldanex.entity.TeamsNumberIdentifier");
	}

	private static TeamsIdentifierType idType(String idClassName, boolean numeric)
	{
		TeamsIdentifierType type = new TeamsIdentifierType();
		Properties parameters = new Properties();
		parameters.setProperty("idClassName", idClassName);
		if (numeric)
		{
			parameters.setProperty("isNumeric", "Y");
		}
		type.setParameterValues(parameters);
		return type;
	}
}
