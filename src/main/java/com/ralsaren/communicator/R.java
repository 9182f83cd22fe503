package com.ralsaren.communicator;

public final class R
{
	public final static class drawable
	{
		public final static int carret_style = 0x7f010000;
		public final static int file_icon_notification = 0x7f010001;
		public final static int message_icon_notification = 0x7f010002;
		public final static int messenger_icon_close = 0x7f010003;
		public final static int messenger_icon_notification = 0x7f010004;
	}
	
	public final static class id
	{
		public final static int popup = 0x7f020000;
		public final static int unitySurfaceView = 0x7f020001;
	}
	
	public final static class layout
	{
		public final static int edittext = 0x7f030000;
		public final static int popup = 0x7f030001;
	}
	
	public final static class mipmap
	{
		public final static int app_icon = 0x7f040000;
		public final static int app_icon_round = 0x7f040001;
	}
	
	public final static class raw
	{
		public final static int moto_incoming_message = 0x7f050000;
		public final static int moto_message_delivery = 0x7f050001;
		public final static int test = 0x7f050002;
	}
	
	public final static class string
	{
		public final static int app_name = 0x7f060000;
		public final static int game_view_content_description = 0x7f060001;
	}
	
	public final static class style
	{
		public final static int BaseUnityTheme = 0x7f070000;
		public final static int UnityThemeSelector = 0x7f070001;
		public final static int UnityThemeSelector_Translucent = 0x7f070002;
	}
	
	public final static class xml
	{
		public final static int file_provider_paths = 0x7f080000;
	}
	
}
