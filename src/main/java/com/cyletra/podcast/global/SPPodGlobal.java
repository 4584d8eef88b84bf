package com.cyletra.podcast.global;

public class SPPodGlobal 
{	
	/**
	 * The podcast directory's search keys (appid); SPPodItemGen picks one at random per search.
	 * Put your own directory key here in place of the placeholder.
	 */
	public static final String POD_APP_KEY[] = {"your-directory-key"};
	/**
	 * Index i here selects aChannel[i], so the two arrays must keep the same order and length;
	 * adding a language means adding a channel list at the matching position.
	 */
	public static final String aLanguage[] = {"en", "en_GB", "fr", "ge", "es", "it", "ko",  "jp", "zh"};
	/**
	 * One channel list per entry of aLanguage. Each row is {title, author, feed URL}, read by
	 * position 0, 1 and 2 when seeding the "starpodrss" table, so every row needs exactly three
	 * strings. Rows are inserted in the order listed, and only when that table is empty. Lists may
	 * differ in length; each is walked to its own end. A row whose URL is the bare scheme "http" is
	 * a placeholder and is not seeded. The same feed may appear in several lists, since only one
	 * list is ever used to seed the table.
	 */
	public static final String aChannel[][][] = {
		//Channel and URL of English
		{
		{"This American Life","Chicago Public Media","http://feeds.thisamericanlife.org/talpodcast"},
		{"NPR Programs: Wait Wait... Don't Tell Me! Podcast","NPR","http://www.npr.org/rss/podcast.php?id=35"},
		{"WNYC's Radiolab", "Jad Abumrad & Robert Krulwich","http://feeds.wnyc.org/radiolab"},
		{"Dan Carlin's Hardcore History", "Dan Carlin","http://feeds.feedburner.com/dancarlin/history?format=xml"},
		{"Stuff You Should Know", "HowStuffWorks.com","http://www.howstuffworks.com/podcasts/brainstuff.rss"},
		{"NPR Programs: Fresh Air Podcast","NPR","http://www.npr.org/rss/podcast.php?id=13"},
		{"NPR: TED Radio Hour Podcast", "NPR","http://www.npr.org/rss/podcast.php?id=510298"},
		{"The Adam Carolla Show","THE ADAM CAROLLA SHOW - COMEDY","http://feeds.feedburner.com/TheAdamCarollaPodcast"},
		{"TEDTalks (audio)", "TEDTALKS - DESIGN","http://feeds.feedburner.com/TEDTalks_audio"}
		},
		//Channel and URL of UK
		{
		{"Short Cuts","BBC Radio","http://downloads.bbc.co.uk/podcasts/radio4/shortcuts/rss.xml"},
		{"Friday Night Comedy from BBC Radio 4","BBC Radio 4","http://downloads.bbc.co.uk/podcasts/radio4/fricomedy/rss.xml"},
		{"Richard Herring's Leicester Square Theatre Podcast","Comedy.co.uk","http://feeds.feedburner.com/RichardHerringLSTPodcast"},
		{"NHS Couch to 5K","NHS Choices","http://feeds.feedburner.com/nhscouchto5k"},
		{"In Our Time With Melvyn Bragg","BBC Radio 4","http://downloads.bbc.co.uk/podcasts/radio4/iot/rss.xml"},
		{"Desert Island Discs with Kirsty Young","BBC Radio 4","http://downloads.bbc.co.uk/podcasts/radio4/did/rss.xml"},
		{"The Economist: The week ahead","The Economist","http://www.economist.com/podcast/itunes/The%20week%20ahead"},
		{"Tweet of the Day","BBC Radio 4","http://downloads.bbc.co.uk/podcasts/radio4/totd/rss.xml"}
		},
		
		//Channel and URL of French
		{
		{"Europe1 - Nicolas Canteloup - Revue de presque", "Europe 1","http://www.europe1.fr/podcasts/revue-de-presque.xml"},
		{"6 Minute English","BBC World Service","http://downloads.bbc.co.uk/podcasts/worldservice/how2/rss.xml"},
		{"Sur les épaules de Darwin","Radio France","http://radiofrance-podcast.net/podcast09/rss_11549.xml"},
		{"Laurent Gerra","RTL","http://www.rtl.fr/podcast/laurent-gerra.xml"},
		{"Géopolitique","Radio France","http://radiofrance-podcast.net/podcast09/rss_10009.xml"},
		{"La Chronique d'Eric Zemmour","RTL","http://www.rtl.fr/podcast/la-chronique-d-eric-zemmour.xml"},
		{"English as a Second Language (ESL) Podcast","Center for Educational Development","http://feeds.feedburner.com/EnglishAsASecondLanguagePodcast"},
		{"this","auth","http"},
		{"this","auth","http"}
		},
		
		//Channel and URL of German
		{
		{"ARD Radio Tatort","ARD","http://web.ard.de/radiotatort/rss/podcast.xml"},
		{"In trockenen Büchern","Alexandra Tobor","http://in-trockenen-buechern.de/feed/mp3/"},
		{"NDR 2 - Frühstück bei Stefanie","NDR 2","http://www.ndr.de/ndr2/start/fruehstueck_bei_stefanie/podcast/podcast2956.xml"},
		{"FM4 Projekt X","ORF Radio FM4","http://static.orf.at/podcast/fm4/fm4_projekt_x.xml"},
		{"6 Minute English","BBC World Service","http://downloads.bbc.co.uk/podcasts/worldservice/how2/rss.xml"},
		{"English as a Second Language (ESL) Podcast","Center for Educational Development","http://feeds.feedburner.com/EnglishAsASecondLanguagePodcast"},
		{"Comedy of the Week","BBC Radio 4","http://downloads.bbc.co.uk/podcasts/radio4/comedy/rss.xml"},
		{"this","auth","http"},
		{"this","auth","http"},
		{"this","auth","http"}
		},
		//Channel and URL of Spanish
		{
		{"Milenio 3","Cadena SER (CadenaSer)","http://www.cadenaser.com/rssaudio/milenium.html"},
		{"La rosa de los vientos","ondacero.es","http://feeds.feedburner.com/ondacero/rosa-de-los-vientos"},
		{"Milenio3 :: Podcast ikerjimenez.com","ikerjimenez.com","http://www.ikerjimenez.com/rss.xml"},
		{"The English We Speak","BBC World Service","http://downloads.bbc.co.uk/podcasts/worldservice/tae/rss.xml"},
		{"Comedy of the Week","BBC Radio 4","http://downloads.bbc.co.uk/podcasts/radio4/comedy/rss.xml"},
		{"English as a Second Language (ESL) Podcast","Center for Educational Development","http://feeds.feedburner.com/EnglishAsASecondLanguagePodcast"},
		{"6 Minute English","BBC World Service","http://downloads.bbc.co.uk/podcasts/worldservice/how2/rss.xml"},
		{"this","auth","http"},
		{"this","auth","http"},
		{"this","auth","http"}
		},
		//Channel and URL of Italian
		{
		{"Dee Giallo","Radio Deejay","http://www.deejay.it/dee_giallo.xml"},
		{"Radio Deejay","Radio Deejay","http://www.deejay.it/static/un_giovedi_da_zozzoni.xml"},
		{"Instant English Podcast","John Peter Sloan","http://www.instantenglish.it/index.php?option=com_podcast&view=feed&format=raw"},
		{"Comedy of the Week","BBC Radio 4","http://downloads.bbc.co.uk/podcasts/radio4/comedy/rss.xml"},
		{"English as a Second Language (ESL) Podcast","Center for Educational Development","http://feeds.feedburner.com/EnglishAsASecondLanguagePodcast"},
		{"6 Minute English","BBC World Service","http://downloads.bbc.co.uk/podcasts/worldservice/how2/rss.xml"},
		{"Il Ruggito Del Coniglio","Radio2","http://www.ilruggitodelconiglio.rai.it/dl/portali/site/page/Page-31c84715-e24d-41df-9905-ed478f6914e1-rss.html"},
		{" Radio Monte Carlo Podcast","Radio Monte Carlo","http://podcasting.radiomontecarlo.net/rmc/audio/rss.xml"},
		{"CNN Radio News","CNN","http://rss.cnn.com/services/podcasting/newscast/rss.xml"},
		{"this","auth","http"},
		{"this","auth","http"}
		},
		//Channel and URL of Korean
		{
		{"English as a Second Language (ESL) Podcast","Center for Educational Development","http://feeds.feedburner.com/EnglishAsASecondLanguagePodcast"},
		{"6 Minute English","BBC World Service","http://downloads.bbc.co.uk/podcasts/worldservice/how2/rss.xml"},
		{"딴지일보 벙커","딴지일보","http://old.ddanzi.com/appstream/bunker1"},
		{"두시탈출 컬투쇼","SBS Contents Hub","http://wizard2.sbs.co.kr/w3/podcast/V0000328482.xml"},
		{"나는 꼼수다","딴지일보","http://old.ddanzi.com/appstream/ddradio.xml"}
		},
		//Channel and URL of Japanese
		{
		{"ジョブチューンR","TBS RADIO 954kHz","http://www.tbsradio.jp/job/index.xml"},
		{"小島慶子のオールナイトニッポンGOLD","ニッポン放送","http://podcast.1242.com/ps/index.xml"},
		{"武田鉄矢・今朝の三枚おろし","文化放送PodcastQR","http://www.joqr.co.jp/takeda_pod/index.xml"},
		{"English as a Second Language (ESL) Podcast","Center for Educational Development","http://feeds.feedburner.com/EnglishAsASecondLanguagePodcast"},
		{"ECC 英会話 Podcasting 知ってる単語でこんなに話せる!","ECC","http://www3.eccweblesson.com/podcast/verbs.xml"},
		{"JUNK バナナマンのバナナムーンGOLD","TBS RADIO 954kHz","http://www.tbsradio.jp/bakusho/rss.xml"},
		{"6 Minute English","BBC World Service","http://downloads.bbc.co.uk/podcasts/worldservice/how2/rss.xml"}
		},
		//Channel and URL of Chinese
		{
		{"Podcast of the day (新闻播客)","BBC World Service","http://downloads.bbc.co.uk/podcasts/worldservice/podcastoftheday/rss.xml"},
		{"Newsweek (Cantonese)","BBC World Service","http://downloads.bbc.co.uk/podcasts/worldservice/newsweek/rss.xml"},
		{"China Money Network","Nina Xiang at ChinaMoneyPodcast.com","http://www.chinamoneypodcast.com/feed"},
		{"The China History Podcast","CHP-John" ,"http://feeds.feedburner.com/chinahistorypodcast"},
		{"English as a Second Language (ESL) Podcast","Center for Educational Development","http://feeds.feedburner.com/EnglishAsASecondLanguagePodcast"},
		{"6 Minute English","BBC World Service","http://downloads.bbc.co.uk/podcasts/worldservice/how2/rss.xml"},
		{"this","auth","http"},
		{"this","auth","http"},
		{"this","auth","http"}
		}
	};
}
