/**
 * Sets the default XML namespace that JAXB applies to classes in this package.
 */
@XmlSchema(namespace = "http://www.eldanex.com/internal/server/xsd")
package com.eldanex.server.export;

import javax.xml.bind.annotation.XmlSchema;
