package com.ebay.af.common.types;

import com.ebay.kernel.BaseEnum;
import com.ebay.kernel.collection.IntKeyHashMap;
import com.ebay.kernel.exception.BaseRuntimeException;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.ListIterator;

/**
 * Represents internationally defined currency based on ISO-4217.
 */
@SuppressWarnings({ "PMD.ConfusingTernary", "PMD.ExcessiveMethodLength"})
public class Currency extends BaseEnum {

  private static final long serialVersionUID = 1L;

  /* 
     THESE CURRENCY CONSTANTS MUST BE NAMED EXACTLY THE SAME AS THE
     ISO-4217 THREE-CHARACTER CODE. PLEASE SEE JAVADOC
     FOR BaseEnum FOR MORE INFO.
  */

  /** United States Dollar */
  public static final Currency USD = new Currency("USD",840,"$",2,true,  1,99999999);

  /** Canadian Dollar */
  public static final Currency CAD = new Currency("CAD",124,"C $",2,true,  2,16000000);

  /** Pound Sterling */
  public static final Currency GBP = new Currency("GBP",826,"&pound;",2,true, 3, 10000000);

  /** Deutsche Mark */
  public static final Currency DEM = new Currency("DEM",276,"DM",2,true,  4, 20000000);

  /** Australian Dollar */
  @SuppressWarnings("PMD.AvoidDuplicateLiterals") 
  public static final Currency AUD = new Currency("AUD",36,"AU $",2,true,  5, 16000000);

  /** Japanese Yen */
  public static final Currency JPY = new Currency("JPY",392,"\u00A5",0,true,  6, 1250000000);

  /** Euro */
  public static final Currency EUR = new Currency("EUR",978,"&euro;",2,true, 7, 10000000);

  /** French Franc */
  public static final Currency FRF = new Currency("FRF",250,"FRF",2,false, 8, 70000000);
  
  /** Austrian Schilling */
  public static final Currency ATS = new Currency("ATS",40,"ATS",2,true, 10, 150000000);

  /** Belgian Franc */
  public static final Currency BEF = new Currency("BEF",56,"BEF",0,false, 11, 3500000000L);

  /** Swiss Franc */
  public static final Currency CHF = new Currency("CHF",756,"CHF",2,true, 13, 20000000);

  /** Chinese Yuan */
  public static final Currency CNY = new Currency("CNY",156,"RMB",2,true, 14, 90000000);

  /** Czech Koruna */
  public static final Currency CZK = new Currency("CZK",203,"K\u010D",2,false, 16, 280000000);

  /** Danish Krone */
  public static final Currency DKK = new Currency("DKK",208,"DKr",2,true, 17, 80000000);

  /** Spanish Peseta */
  public static final Currency ESP = new Currency("ESP",724,"Ptas",0,false, 19, 1700000000);

  /** Finnish Markka */
  public static final Currency FIM = new Currency("FIM",246,"FIM",2,false, 20, 60000000);

  /** Greek Drachma */
  public static final Currency GRD = new Currency("GRD",300,"Dr",0,false, 21, 30000000000L);
  
  /** Hong Kong Dollar */
  public static final Currency HKD = new Currency("HKD",344,"HK$",2,true, 22, 80000000);

  /** Hungarian Forint */
  public static final Currency HUF = new Currency("HUF",348,"Ft",2,false, 23, 23000000000L);

  /** Indonesian Rupiah */
  public static final Currency IDR = new Currency("IDR",360,"Rp",2,true, 24, 860000000000L);

  /** Irish Punt */
  public static final Currency IEP = new Currency("IEP",372,"IR\u00A3",2,true, 25, 68000000);

  /** Israeli New Sheqel */
  public static final Currency ILS = new Currency("ILS",376,"\u20AA",2,true, 26, 440000000);

  /** Italian Lira */
  public static final Currency ITL = new Currency("ITL",380,"L.",0,true, 27, 10000000000L);

  /** Dutch Guilder */
  public static final Currency NLG = new Currency("NLG",528,"NLG",2,true, 31, 25000000);

  /** Norwegian Krone */
  public static final Currency NOK = new Currency("NOK",578,"NKr",2,true, 32, 90000000);

  /** New Zealand Dollar */
  public static final Currency NZD = new Currency("NZD",554,"NZ$",2,true, 33, 170000000);

  /** Phillippine Peso */
  public static final Currency PHP = new Currency("PHP",608,"PHP",2,true, 34, 5400000000L);

  /** Polish Zloty */
  public static final Currency PLN = new Currency("PLN",985,"z\u0142",2,false, 35, 390000000);

  /** Portuguese Escudo */
  public static final Currency PTE = new Currency("PTE",620,"Esc",0,false, 36, 17000000000L);

  /** Russian Ruble */
  public static final Currency RUR = new Currency("RUR",810,"\u0440\u0443\u0431",2,false, 37, 3040000000L);

  /** Swedish Krona */
  public static final Currency SEK = new Currency("SEK",752,"SKr",2,false, 38, 90000000);

  /** Singapore Dollar */
  public static final Currency SGD = new Currency("SGD",702,"S$",2,true, 39, 20000000);

  /** Thai Baht */
  public static final Currency THB = new Currency("THB",764,"\u0E3F",2,true, 40, 4200000000L);

  /** Taiwan Dollar */
  public static final Currency TWD = new Currency("TWD",901,"NT$",0,true, 41, 350000000);

  /** South African Rand */
  public static final Currency ZAR = new Currency("ZAR",710,"R",2,true, 43, 752000000);
  
  /** India, Rupees */
  public static final Currency INR = new Currency("INR",356,"Rs",2,true, 44,4600000000L);

  /** Peruvian Nuevo Sol */
  public static final Currency PEN = new Currency("PEN",604,"S/.",2,true, 45,360000000);
    
  /** Malaysian Ringgit */
  public static final Currency MYR = new Currency("MYR",458,"RM",2,true, 46,380000000);

  /** Vietnamese Dong */
  public static final Currency VND = new Currency("VND",704,"\u20AB",2,false, 47,1600000000000L);

  /** Korean Won */
  public static final Currency KRW = new Currency("KRW",410,"\u20A9",2,true, 48,500000000000L);

  /** Turkish Lira */
  public static final Currency TRY = new Currency("TRY",949,"YTL",2,true, 49,700000000L);

  /** NETHERLANDS ANTILLIAN GUILDER */
  public static final Currency ANG = new Currency("ANG",532,"NA\u0192",2,true, 50,27000000L);

  /** Aruban Guilder */
  public static final Currency AWG = new Currency("AWG",533,"Afl.",2,true, 51,27000000L);

  /** Bermudian Dollar (customarily known as Bermuda Dollar) */
  public static final Currency BMD = new Currency("BMD",60,"BD$",2,true, 52,15000000L);

  /** Costa Rican Colon */
  public static final Currency CRC = new Currency("CRC",188,"\u20A1",2,true, 53,7800000000L);

  /** Romanian New Leu */
  public static final Currency RON = new Currency("RON",946,"\u20A1",2,false, 54,37000000L);

  /** Venezuelan bolívar fuerte */
  public static final Currency VEF = new Currency("VEF",937,"Bs.F.",2,true, 55,32000000L);

  /** Barbados Dollar */
  public static final Currency BBD = new Currency("BBD",52,"Bds$",2,true, 56,30000000L);

  /** Bulgarian lev */
  public static final Currency BGN = new Currency("BGN",975,"Lv",2,true, 57,18000000L);

  /** Brunei Dollar */
  public static final Currency BND = new Currency("BND",96,"B$",2,true, 58,22500000L);

  /** Bahamian Dollar */
  public static final Currency BSD = new Currency("BSD",44,"B$",2,true, 59,15000000L);

  /** Colombian Peso */
  public static final Currency COP = new Currency("COP",170,"COP $",2,true, 60,25447500000L);

  /** Dominican Peso */
  public static final Currency DOP = new Currency("DOP",214,"RD $",2,true, 61,514500000L);

  /** Guatemalan Quetzal */
  public static final Currency GTQ = new Currency("GTQ",320,"Q",2,true, 62,112500000L);

  /** Cayman Islands Dollar */
  public static final Currency KYD = new Currency("KYD",136,"CI$",2,true, 63,12000000L);

  /** Maldive Rufiyaa */
  public static final Currency MVR = new Currency("MVR",462,"Rf",2,true, 64,192000000L);

  /** Qatari Rial */
  public static final Currency QAR = new Currency("QAR",634,"QR",2,true, 65,54000000L);

  /** Saudi Riyal */
  public static final Currency SAR = new Currency("SAR",682,"SR",2,true, 66,57000000L);

  /** Trinidad and Tobago Dollar */
  public static final Currency TTD = new Currency("TTD",780,"TT$",2,true, 67,94500000L);

  /** Ukrainian Hryvnia */
  public static final Currency UAH = new Currency("UAH",980,"\u20B4",2,true, 68,70500000L);

  /** Peso Uruguayo */
  public static final Currency UYU = new Currency("UYU",858,"UYU $",2,true, 69,292500000L);

  /** East Caribbean Dollar */
  public static final Currency XCD = new Currency("XCD",951,"EC$",2,true,  70,40500000L);

  /** CFP Franc */
  public static final Currency XPF = new Currency("XPF",953,"CFPF",0,true,  71,1150500000L);

  /** Jamaican Dollar */
  public static final Currency JMD = new Currency("JMD",388,"J$",2,true,  72,1065000000L);

  /** AZERBAIJANI MANAT */
  public static final Currency AZN = new Currency("AZN",944,"m",2,true,  73,11790000L);

  /** Algerian Dinar */
  public static final Currency DZD = new Currency("DZD",12,"DA",2,true,  74,1130000000000L);

  /** Fiji Dollar */
  public static final Currency FJD = new Currency("FJD",242,"F$",2,true,  75,26400000L);

  /** Jordanian Dinar */
  public static final Currency JOD = new Currency("JOD",400,"JD",3,true,  76,10657200L);

  /** Kuwaiti Dinar */
  public static final Currency KWD = new Currency("KWD",414,"KD",3,true,  77,4158000L);

  /** MAURITIAN RUPEE */
  public static final Currency MUR = new Currency("MUR",480,"MauR",2,true,  78,435855000L);

  /** NAMIBIAN DOLLAR */
  public static final Currency NAD = new Currency("NAD",516,"N$",2,true,  79,116724000L);

  /** NIGERIAN NAIRA */
  public static final Currency NGN = new Currency("NGN",566,"N",2,true,  80,2416350000L);

  /** RIAL OMANI */
  public static final Currency OMR = new Currency("OMR",512,"RO",3,true,  81,5767500L);

  /** CFA Franc BEAC */
  public static final Currency XAF = new Currency("XAF",950,"CFAF",0,true,  82,7526550000L);
 
  /** Brazilian Real */
  public static final Currency BRL = new Currency("BRL",986,"R$",2,true,  83,26263500L);

  /** Russian Ruble */
  public static final Currency RUB = new Currency("RUB",643,"\u0440\u0443\u0431",2,false,  84,3040000000L);

  /** Mexican peso */
  public static final Currency MXN = new Currency("MXN",484,"MXN $",2,true,  85,1300000000L);

  /** CHILEAN PESO */
  public static final Currency CLP = new Currency("CLP",152,"CLP $",2,true,  86,51100000000L);

  /** Honduran Lempira */
  public static final Currency HNL = new Currency("HNL",340,"L",2,true,  87,30045000000L);

  /** Nicaragua, Cordoba */
  public static final Currency NIO = new Currency("NIO",558,"C$",2,true,  88,3760500000L);

  /** Boliviano */
  public static final Currency BOB = new Currency("BOB",68,"Bs.",2,true,  89,103650000L);

  /** Guarani */
  public static final Currency PYG = new Currency("PYG",600,"\u20B2",2,true,  90,69255000000L);

  /** Armenian Dram */
  public static final Currency AMD = new Currency("AMD",51,"\u058F",2,false,  91,6086550000L);

  /** Bahraini Dinar */
  public static final Currency BHD = new Currency("BHD",48,"BD",3,true,  92,5655000L);

  /** Bangladesh */
  public static final Currency BDT = new Currency("BDT",50,"\u09F3",2,false,  93,1167300000L);

  /** CFA Franc BCEAO */
  public static final Currency XOF = new Currency("XOF",952,"Fr",0,false,  94,7143300000L);

  /** Bhutan, Ngultrum */
  public static final Currency BTN = new Currency("BTN",64,"Nu.",2,true,  95, 923897311);

  /** Angola, Kwanza */
  public static final Currency AOA = new Currency("AOA",973,"Kz",2,false,  96, 1461954586);

  /** Bosnia and Herzegovina, Convertible Marks */
  public static final Currency BAM = new Currency("BAM",977,"KM",2,false,  97, 21385643);

  /** Botswana, Pula */
  public static final Currency BWP = new Currency("BWP",72,"P",2,false,  98, 127551015);

  /** Burundi, Franc */
  public static final Currency BIF = new Currency("BIF",108,"Fr",0,false,  99, 23216414692L);

  /** Cambodia, Riels */
  public static final Currency KHR = new Currency("KHR",116,"\u17DB",2,false,  100, 60448128509L);

  /** Cape Verde Islands, Escudo */
  public static final Currency CVE = new Currency("CVE",132,"Esc",2,true,  101, 1225500000);

  /** Comoro Islands, Franc */
  public static final Currency KMF = new Currency("KMF",174,"Fr",0,false,  102, 5346410836L);

  /** Croatia, Kuna */
  public static final Currency HRK = new Currency("HRK",191,"kn",2,false,  103, 82855500);

  /** Djibouti, Franc */
  public static final Currency DJF = new Currency("DJF",262,"Fr",0,false,  104, 2678081642L);

  /** Egypt, Pound */
  public static final Currency EGP = new Currency("EGP",818,"\u00A3",2,true,  105, 103344000);

  /** Eritrea, Nakfa */
  public static final Currency ERN = new Currency("ERN",232,"Nfk",2,false,  106, 228049776);

  /** Ethiopia, Birr */
  public static final Currency ETB = new Currency("ETB",230,"Br",2,false,  107, 284601727);

  /** Falkland Islands, Pound */
  public static final Currency FKP = new Currency("FKP",238,"\u00A3",2,true,  108, 9259809);

  /** Gambia, Dalasi */
  public static final Currency GMD = new Currency("GMD",270,"D",2,false,  109, 488891775);

  /** Georgia, Lari */
  public static final Currency GEL = new Currency("GEL",981,"lari",2,false,  110, 24845730);

  /** Ghana, Cedi */
  public static final Currency GHS = new Currency("GHS",936,"\u00A2",2,true,  111, 33469500);

  /** Gibraltar, Pound */
  public static final Currency GIP = new Currency("GIP",292,"\u00A3",2,true,  112, 9272569);

  /** Guinea Republic, Franc */
  public static final Currency GNF = new Currency("GNF",324,"Fr",0,false,  113, 102524917470L);

  /** Guyana, Dollars */
  public static final Currency GYD = new Currency("GYD",328,"$",2,true,  114, 488891775);

  /** Haiti, Gourde */
  public static final Currency HTG = new Currency("HTG",332,"G",2,false,  115, 658500000);

  /** Afghanistan, Afghani */
  public static final Currency AFN = new Currency("AFN",971,"\u060B",2,false, 116, 856749336);

  /** Iceland, Krona */
  public static final Currency ISK = new Currency("ISK",352,"kr",0,false, 117, 1799699673L);

  /** Kazakhstan, Tenge */
  public static final Currency KZT = new Currency("KZT",398,"\u20B8",2,false, 118, 2308950000L);

  /** Kenya, Shilling */
  public static final Currency KES = new Currency("KES",404,"Sh",2,false, 119, 1272000000);

  /** Kyrgyzstan, Som */
  public static final Currency KGS = new Currency("KGS",417,"som",2,false, 120, 725830337);

  /** Laos, Kip */
  public static final Currency LAK = new Currency("LAK",418,"\u20AD",0,false, 121, 118362140571L);

  /** Latvia, Lat */
  public static final Currency LVL = new Currency("LVL",428,"Ls",2,false, 122, 7635000);

  /** Lebanon, Pound */
  public static final Currency LBP = new Currency("LBP",422,"\u00A3",0,false, 123, 22672500000L);

  /** Lithuania, Litas */
  public static final Currency LTL = new Currency("LTL",440,"Lt",2,false, 124, 38281500);

  /** Macau, Pataca */
  public static final Currency MOP = new Currency("MOP",446,"P",2,true, 125, 119797675);

  
  /** Madagascar, Ariary */
  public static final Currency MGA = new Currency("MGA",969,"Ar",0,true,  126,32835767536L);
  
  /** Malawi Kwacha*/
  public static final Currency MWK = new Currency("MWK",454,"MK",2,true,  127,5625121908L);


  /** Mauritania, Ouguiya */
  public static final Currency MRO = new Currency("MRO",478,"UM",0,false,  128, 4499993033L);
  
  /** Moldova,  Lei*/
  public static final Currency MDL = new Currency("MDL",498,"MDL",2,false, 129, 191850000);
  
  /** Mongolia, Tugrik*/
  public static final Currency MNT = new Currency("MNT",496,"\u20AE",2,false, 130, 25207687304L);
  
  /** Morocco, Dirham*/
  public static final Currency MAD = new Currency("MAD",504,"dirhams",2,false, 131, 122361000);
  
  /** Mozambique, Metical*/
  public static final Currency MZN = new Currency("MZN",943,"MT",2,false, 132, 442660347);
  
  /** Nepal, Rupee*/
  public static final Currency NPR = new Currency("NPR",524,"Rs",2,true, 133, 1475250000);
  
  /** Albania, Lek*/
  public static final Currency ALL = new Currency("ALL",8,"L",2,false, 134, 1541004293);
  
  /** Pakistan, Rupee*/
  public static final Currency PKR = new Currency("PKR",586,"Rs",2,true, 135, 1596000000);
  
  /** Panama, Balboa*/
  public static final Currency PAB = new Currency("PAB",590,"B/.",2,false, 136, 15000000);
  
  /** Papua New Guinea, Kina*/
  public static final Currency PGK = new Currency("PGK",598,"K",2,false, 137, 42553185);
  
  /** Argentina, Peso*/
  public static final Currency ARS = new Currency("ARS",32,"ARS $",2,true, 138, 89310000);  
  
  /** Rwanda, Franc */
  public static final Currency RWF = new Currency("RWF",646,"Fr",0,false, 139, 10035040389L);
  
  /** Saint Helena, Pounds */
  public static final Currency SHP = new Currency("SHP",654,"\u00A3",2,true, 140, 9272569);
  
  /** Serbia, Dinar*/
  public static final Currency RSD = new Currency("RSD",941,"din.",2,false, 141, 1239556500);
  
  /** Seychelles, Rupee*/
  public static final Currency SCR = new Currency("SCR",690,"Rs",2,false, 142, 180000000);
  
  /** Sierra Leone, Leone*/
  public static final Currency SLL = new Currency("SLL",694,"Le",0,false, 143, 65355000000L);
  
  /** Solomon Islands, Dollar*/
  public static final Currency SBD = new Currency("SBD",90,"$",2,true, 144, 107672011);
  
  /** Somalia, Shilling*/
  public static final Currency SOS = new Currency("SOS",706,"Sh",2,false, 145, 18582125186L);
  
  /** Sri   Lanka, Rupee */
  public static final Currency LKR = new Currency("LKR",144,"Rs.",2,true, 146, 1959750000);
  
  /** Suriname  Dollar */
  public static final Currency SRD = new Currency("SRD",968,"$",2,true, 147, 49337245);
  
  /** EMALANGENI UMLINDVUMA*/
  public static final Currency SZL = new Currency("SZL",748,"L",2,true, 148, 147284313);
  
  /** Tajikistan, Samni */
  public static final Currency TJS = new Currency("TJS",972,"SM",2,false, 149, 71301214);
  
  /** Tanzania, Shilling */
  public static final Currency TZS = new Currency("TZS",834,"Sh",2,false, 150, 24090000000L);
  
  /** Tonga  Pa'anga */
  public static final Currency TOP = new Currency("TOP",776,"T$",2,true, 151, 27102159);
  
  /** Tunisia, Dinar*/
  public static final Currency TND = new Currency("TND",788,"DT",3,false, 152, 24456000);
  
  /** Turkmenistan, Manat*/
  public static final Currency TMT = new Currency("TMT",934,"m",2,false, 153, 42611411);

  /** El Salvador, Colones*/
  public static final Currency SVC = new Currency("SVC",222,"\u20A1",2,true, 154, 131250000);
  
  /** United Arab Emirates, Dirhams*/
  public static final Currency AED = new Currency("AED",784,"dirham",2,false, 155, 55095000);
  
  /** Uzbekistan, so'm*/
  public static final Currency UZS = new Currency("UZS",860,"som",2,false, 156, 32505000000L);
  
  /** Vanuatu, Vatu*/
  public static final Currency VUV = new Currency("VUV",548,"Vt",0,false, 157, 1400669991L);
  
  /** Yemen, Rial*/
  public static final Currency YER = new Currency("YER",886,"\uFDFC",2,false, 158, 3226500000L);
  
  /** Zambia, kwacha*/
  public static final Currency ZMW = new Currency("ZMW",967,"ZK",2,true, 159, 77925000000L);  
  
  /** MACEDONIAN DENAR*/
  public static final Currency MKD = new Currency("MKD",807,"MKD",2,true, 160, 77925000000L);


  /** BELIZE DOLLAR*/
  public static final Currency BZD = new Currency("BZD",84,"BZ $",2,true, 161, 16000000);

  
  //instance data, one set for each constant/enumerated type
  private String m_iso_4217_code;
  // This holds the ISO-4217 numeric code. It is also the key the BaseEnum superclass stores, which
  // findByIso4217DigitCode uses.
  private int m_iso_4217_digit;
  // This is the numeric code zero-padded to three characters, computed once in the constructor.
  private String m_iso_4217_digit_str;
  private String m_symbol;
  // This is the count of minor-unit digits. It is 0 for JPY, 2 for USD and 3 for KWD.
  private int m_decimals;
  private boolean m_prefix;
  // This legacy id must be unique and non-negative. It indexes m_currencyArray directly, so large
  // gaps enlarge that array.
  private int m_eBayCurrencyId;
  // This is expressed in the smallest unit, so its meaning depends on m_decimals. USD 99999999
  // with 2 decimals means 999,999.99, while JPY 1250000000 with 0 decimals means whole yen.
  private long m_maxAmount;

  //lookup mechanism for legacy tables with hardcoded currency IDs
  private static final IntKeyHashMap m_ebayCurrencyIdMap;
  // This is indexed by legacy id; slots with no currency hold null. Its length is the highest id
  // plus one, which is 162 with BZD at 161.
  private static final Currency[] m_currencyArray;

  //lookup mechanism for codes without the numeric and currency
  //ids, ie from form posts, etc.
  private static final HashMap<String, Currency> m_ISO_4217_Code_Map;

  static {
    //initialize these maps staticly, so we can detect colisions at
    //static init time

    m_ebayCurrencyIdMap = new IntKeyHashMap();
    // This is filled only in the static block and never written afterwards, so the plain HashMap
    // is only read after class initialization.
    m_ISO_4217_Code_Map = new HashMap<String, Currency>();

    //This iterates over the Currency static members reflectively,
    //moving their references into the lookup tables
    Field[] currencyFields = Currency.class.getFields();
    // maxId starting at -1 gives an empty array if no currency fields are found, since -1 + 1 is
    // 0.
    int maxId = -1;
    int currencyId = -1;
    for(int i = 0; i < currencyFields.length; i++) {
      Field currencyField = currencyFields[i];
      // getFields returns only public fields, and the type test skips non-Currency ones. A new
      // constant must therefore be public static Currency to be registered in the lookup tables.
      if (currencyField.getType() == Currency.class) {
        //this is a static Currency field, extract the currency
        //object from it and enter it in the tables.
        try {
          // get(null) works because these fields are static. Every constant is declared above this
          // block, so all are already constructed when it runs.
          Currency aCurrency = (Currency) currencyField.get(null);

          // first check to see if we are creating new ISO 4217 Key
          // if so, make sure is a unique key
          Object oldCodeVal = m_ISO_4217_Code_Map.put(aCurrency.getCode(), aCurrency);
          // A duplicate three-letter code fails class initialization. A clash therefore surfaces
          // as an initialization error the first time Currency is used.
          if(oldCodeVal != null) {
            throw new IllegalArgumentException("Critical Error: more than one Currency Object is defined with the same "
                + "ISO 4217 Code \"" + aCurrency.getCode() + "\"");
          }          

          // check to see if we are creating a new Currency ID, if so, make sure it is a
          // unique key
          currencyId = aCurrency.getCurrencyId();
          // The constructor already rejects negative ids, so this test always passes for the
          // declared constants.
          if(currencyId > -1) {
            // The highest id is tracked so the array below can cover every id.
            maxId = (currencyId > maxId) ? currencyId : maxId;
            // Duplicate legacy ids fail initialization the same way as duplicate codes. For
            // example, two constants with id 7 would stop the class from loading.
            Object oldEbayCurrencyId = m_ebayCurrencyIdMap.put(currencyId, aCurrency);
            if(oldEbayCurrencyId != null) {
              throw new IllegalArgumentException("Critical Error: more than one Currency Object is defined with the same "
                  + "Currency ID \"" + currencyId + "\"");
            }            
          }
          
        }
        catch (IllegalAccessException iae) {
          //this is thrown from calling get() on these constants. 
          //this means something is wrong with the constant 
          //definitions in this class
          //rethrow as a static init exception.
          throw new BaseRuntimeException(iae.getMessage(),iae);
        }
        
      }
    }

    // build the id-indexed lookup array once all ids are known;
    // unused ids stay null.
    m_currencyArray = new Currency[maxId+1];
    // Ids with no currency, such as 9, 12 and 15, are left as null entries. findCurrency returns
    // null for those ids as well.
    for(int i = 0; i < m_currencyArray.length; i++) {
      Object theCurrency = m_ebayCurrencyIdMap.get(i);
      m_currencyArray[i] = (Currency) theCurrency;
    }
  };

  /**
   * Construct a Currency enum item.
   */
  @SuppressWarnings("PMD.UnnecessaryFinalModifier")
  private Currency(final String iso_4217_code,
                   final int iso_4217_digit,
                   final String symbol,
                   final int decimals,
                   final boolean prefix,                   
                   final int eBayCurrencyId,
                   final long maxAmount) {
    // The superclass is keyed by the numeric code, which is the key findByIso4217DigitCode looks
    // up. RUR and RUB have different numeric codes and so do not clash there.
    super(iso_4217_digit, iso_4217_code);
    m_iso_4217_code = iso_4217_code;
    m_iso_4217_digit = iso_4217_digit;
    m_symbol = symbol;
    m_decimals = decimals;
    m_prefix = prefix;
    
    DecimalFormat fmt = new DecimalFormat("000");
    // The "000" pattern pads to three digits, so 36 becomes "036" and 8 becomes "008".
    m_iso_4217_digit_str = fmt.format(iso_4217_digit);

    // A negative id is rejected because the lookup array cannot index it. Such a constant would
    // fail class initialization.
    if(eBayCurrencyId < 0) {
      throw new IllegalArgumentException("Invalid eBay Currency ID: \"" + eBayCurrencyId
          + "\". Value cannot be less than zero.");
    }
    m_eBayCurrencyId = eBayCurrencyId;

    m_maxAmount = maxAmount;

  }

  /**
   * Locates a Currency object based on ISO-4217 numeric.
   */
  public static Currency findByIso4217DigitCode(final int iso4217Code) {
    // This delegates to the BaseEnum lookup on the numeric code passed to the superclass
    // constructor.
    return (Currency) getEnum(Currency.class, iso4217Code);
  }

  /**
   * Locates a Currency object based on the legacy currencyId
   */
  public static Currency findCurrency(final int theCurrencyId) {
    // The range check returns null for out-of-range ids instead of throwing
    // ArrayIndexOutOfBoundsException. An in-range id with no currency also yields null.
    if(theCurrencyId < 0 || theCurrencyId >= m_currencyArray.length) {
      return null;
    } else {
      return m_currencyArray[theCurrencyId];
    }
  }

  /**
   * Locates a Currency object based on ISO-4217 three char code.
   */  
  public static Currency findCurrency(final String theCode) {
    // The match is exact and case-sensitive, so "usd" is not found. An unknown code returns null.
    return m_ISO_4217_Code_Map.get(theCode);
  }

  /**
   * Returns an iterator over the constants in the Currency class.
   */  
  public static ListIterator<?> iterator() {
    // The iterator comes from BaseEnum's registry for this class.
    return getIterator(Currency.class);
  }

  /**
   * Returns ISO-4217 code.
   */  
  public String getCode() {
    return m_iso_4217_code;
  }
  
  /**
   * Returns the internal legacy currency id.
   */    
  public int getCurrencyId() {
    return m_eBayCurrencyId;
  }

  //the ISO 4217 defined number of places of decimal percision 
  //for this currency

  /**
   * Get number of decimal places.
   */ 
  @SuppressWarnings("PMD.ShortMethodName")
  public int getDecimals() {
    return m_decimals;
  }
  
  //the ISO numeric value for this currency

  /**
   * Returns ISO-4217 numeric.
   */   
  public int getIso4217DigitCode() {
    return m_iso_4217_digit;
  }

  //a formatted, 0 padded 3 char string version of the ISO numeric
  //value

  /**
   * Returns ISO-4217 numeric as a String.
   */
  public String getIso4217DigitCodeString() {
    return m_iso_4217_digit_str;
  }

  //Maximum amount for this currency in the smalest increment of the
  //currency.
  //for example, if this was USD, it would be 99999999 cents
  // ie
  // value of USD.getMaxAmount() is ¤ 999,999.99

  /**
   * Returns the maximum amout for the currency in the smallest unit.  
   * <br><br>
   * For example, if this currency was USD, it would be 99999999 cents
   * that is USD.getMaxAmount() is ¤ 999,999.99
   */ 
  public long getMaxAmount() {
    return m_maxAmount;
  }

  //needed in a bunch of places as a formatter

  /**
   * Returns the symbol which to display for this currency in presentation.
   */ 
  public String getSymbol() {
    return m_symbol;
  }

  //needed in a bunch of places in formatting

  /**
   * Returns <code>true</code> if the symbol should be used as a prefix.
   */
  public boolean isSymbolPrefix() {
    return m_prefix;
  }
}
