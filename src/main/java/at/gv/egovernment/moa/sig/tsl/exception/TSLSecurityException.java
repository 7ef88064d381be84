/*
 * Reports TSL security failures with a category. Each Type constant supplies its own message text,
 * and the Type-based constructors pass that text to the superclass and keep the constant for
 * getType. The other constructors wrap a plain message or a cause and leave the type null, so
 * callers that branch on getType must handle null.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TSLSecurityException extends TslVerificationException {
	
	private static final long serialVersionUID = -405588013316657051L;
	
	/**
	 * Categories of TSL signature and signer failures. Some constants return identical text:
	 * UNTRUSTED_TSL_SIGNER and AMBIGUOUS_KEY_INFO, and the two exclusive-canonicalization
	 * constants. Those categories can therefore only be told apart through getType, not through
	 * the message.
	 */
	public enum Type {
	
		IS_TSL_ROOT {
		@Override
		public String getMesssage() {
			return "TSL MUST be the document element.";
		}
		}, 
		
		NO_TSL_SIGNATURE {
		@Override
		public String getMesssage() {
			// The two statements are joined into one message, each ending in a newline.
			return "No Signature Found, B.6 1)  It MUST be an enveloped signature.http://www.etsi.org/deliver/etsi_ts/102200_102299/102231/03.01.02_60/ts_102231v030102p.pdf\n" +
					"2a. Member States shall sign electronically the machine processable form of their trusted list and they shall, as a minimum, publish the human readable form of the trusted list through a secure channel in order to ensure its authenticity and integrity.;http://eur-lex.europa.eu/LexUriServ/LexUriServ.do?uri=OJ:L:2010:199:0030:0035:EN:PDF#page=2\n" +
					"";
		}
		
		}, 
		MISSING_INFO_ON_TSL_SIGNER {
			@Override
			public String getMesssage() {
				return "TSL signer can not be trusted, due to missing information.";
			}
			
		},
		UNTRUSTED_TSL_SIGNER {
			@Override
			public String getMesssage() {
				return "TSL signer is not trusted.";
			}
			
		},
		TSL_SIGNER_NOT_ON_EU_TSL {
			@Override
			public String getMesssage() {
				return "TSL signer is not on EU TSL, hence trust could not be established via the EU-TSL.";
			}
			
		},
		AMBIGUOUS_KEY_INFO {
			@Override
			public String getMesssage() {
				return "TSL signer is not trusted.";
			}
			
		},
		NO_TSL_SIGNER {
			@Override
			public String getMesssage() {
				return "TSL is not singed.";
			}
			
		},
		NON_CONFORMANT_C14N_IN_TSL_SIGNATURE {
			@Override
			public String getMesssage() {
				return "B.6 2 b) (second transform) The second one will be one whose Algorithm attribute instructs to perform the exclusive canonicalization \"http://www.w3.org/2001/10/xml-exc-c14n#\".";
			}
		},
		NON_CONFORMANT_REFERENCE_IN_TSL_SIGNATURE {
			@Override
			public String getMesssage() {
				return "B.6 2) Its ds:SignedInfo element MUST contain a ds:Reference element with the" +
						"URI attribute set to a value referencing the TrustServiceStatusList" +
						"element enveloping the signature itself.";
			}
		},
		NON_CONFORMANT_TRANSFORM_IN_TSL_SIGNATURE {
			@Override
			public String getMesssage() {
				return "B.6 2 b) (first transform) The first one will be one whose Algorithm attribute indicates the enveloped transformation with the value: \"http://www.w3.org/2000/09/xmldsig#enveloped-signature\".";
			}
		},
		NON_CONFORMANT_TRANSFORMS_IN_TSL_SIGNATURE {
			@Override
			public String getMesssage() {
				return "B.6 3) ds:CanonicalizationMethod MUST be \"http://www.w3.org/2001/10/xml-exc-c14n#\"";
			}
		},
		NON_CONFORMANT_C14N_IN_CANONICALIZATION_METHOD {
			@Override
			public String getMesssage() {
				return "B.6 2 b) (second transform) The second one will be one whose Algorithm attribute instructs to perform the exclusive canonicalization \"http://www.w3.org/2001/10/xml-exc-c14n#\".";
			}
		},
		ERRORS_IN_TSL_SIGNATURE {
			@Override
			public String getMesssage() {
				return "IssuerSerial in XMLDSig Signature doesn't match certificate.";
			}
		};
		
		/**
		 * Every constant overrides this, so a new constant without its own message body does not
		 * compile.
		 */
		public abstract String getMesssage();
	}

	protected TSLSecurityException(String msg, Throwable cause) {
		super(msg, cause);
	}

	protected TSLSecurityException(String msg) {
		super(msg);
	}

	/**
	 * The cause's own message becomes this exception's message, so e must not be null because
	 * getMessage is called on it before super runs.
	 */
	protected TSLSecurityException(Throwable e) {
		super(e.getMessage(), e);
	}

	/**
	 * Set only by the two constructors that take a Type, and null for every other constructor.
	 */
	private TSLSecurityException.Type t_;

	/**
	 * t must not be null, since its message is read in the super call before the field is
	 * assigned.
	 */
	public TSLSecurityException(TSLSecurityException.Type t) {
		super(t.getMesssage());
		t_ = t;
	}
	
	public TSLSecurityException.Type getType() {
		return t_;
	}
	
	public TSLSecurityException(TSLSecurityException.Type t, Throwable cause) {
		super(t.getMesssage(), cause);
		t_ = t;
	}

	/**
	 * The cast selects the Throwable constructor, so the runtime exception's message is reused and
	 * the exception is kept as the cause.
	 */
	protected TSLSecurityException(RuntimeException e) {
		this((Throwable)e);
	}

	/**
	 * The cast is needed: without it, overload resolution would choose this same constructor and
	 * the recursive invocation would not compile.
	 */
	public TSLSecurityException(ClassCastException e) {
		this((RuntimeException)e);
	}

        /**
         * Routed like the ClassCastException constructor, so the NullPointerException's message
         * and cause are kept.
         */
        public TSLSecurityException(NullPointerException e) {
                this((RuntimeException)e);
        }

	public void getMethod(Object thrower) {
		StackTraceElement ste[] = this.getStackTrace();
		StackTraceElement t = ste[0];
		String methodName = t.getMethodName();
}	
	
}
